/*
 * Splash screen that waits one second, then sends the user to registration or to the main screen
 * depending on whether a login token is stored.
 */
package com.garsara.nouralhoda.Launch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.garsara.nouralhoda.Main.MainActivity
import com.garsara.nouralhoda.R

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        start()
    }

    // After a short delay, opens registration when no token is saved, otherwise the main screen
    fun start() {
        Handler().postDelayed({
            val sharedPreferences: SharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // The "Preferences" file and "Token" key must match what SecondRegisterActivity
            // writes. A missing token falls back to the empty default, which routes to
            // registration.
            val token: String = sharedPreferences.getString("Token", "")!!
            if (token.isEmpty()) {
                startActivity(Intent(this, FirstRegisterActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }, 1000)
    }
}
