/*
 * Checks the SMS code for the unique id passed in from FirstRegisterActivity, stores the login
 * token the server returns, and opens MainActivity. setViews reads the id, then the verify
 * button's handler checks the code field and calls verify(), which queues a Volley POST.
 * verifySuccess parses the reply and saves the token under "Token" in "Preferences".
 * LaunchActivity reads that same entry to skip registration on later launches. Every outcome path
 * shows the verify button again and hides the progress bar.
 */
package com.garsara.nouralhoda.Launch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.Main.MainActivity
import com.garsara.nouralhoda.R

import kotlinx.android.synthetic.main.activity_register_second.*

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class SecondRegisterActivity : AppCompatActivity() {
    /**
     * Assigned in setViews before the click listener is attached, so verify() can't read it while
     * it is uninitialised.
     */
    lateinit var uid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_second)
        setViews()
    }

    fun setViews() {
        // The !! throws if this activity is started without a "UID" extra.
        uid = intent.getStringExtra("UID")!!

        setFocus(id_code_edit_text, true)
        setFocus(id_verify, false)

        id_verify.setOnClickListener {
            if (id_code_edit_text.text.toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_empty), Toast.LENGTH_LONG).show()
            } else {
                // The button stays hidden until the request ends, so repeated taps can't send the
                // code twice.
                id_verify.visibility = View.GONE
                id_verify_progress_bar.visibility = View.VISIBLE
                verify()
            }
        }
    }

    /**
     * Each call replaces any earlier focus listener on the view. Input fields use the layout
     * drawables (true) and the button uses the plain ones (false).
     */
    fun setFocus(view: View, background: Boolean) {
        view.setOnFocusChangeListener { _, hasFocus ->
            if (background) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                } else {
                    view.setBackgroundResource(R.drawable.view_drawable_layout)
                }
            } else {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.view_drawable_focused)
                } else {
                    view.setBackgroundResource(R.drawable.view_drawable)
                }
            }
        }
    }

    fun verify() {
        // The uid is appended exactly as the server returned it, while the typed code is
        // URL-encoded as UTF-8.
        val url = Constants.url + "verify_sms&unique_id=" + uid + "&code=" +
                URLEncoder.encode(id_code_edit_text.text.toString(), "UTF-8")

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    try {
                        // If verifySuccess throws, its restore lines are skipped, so this catch
                        // restores the button after showing the error.
                        verifySuccess(response)
                    } catch (e: JSONException) {
                        Toast.makeText(this@SecondRegisterActivity, e.toString(), Toast.LENGTH_LONG).show()
                        id_verify.visibility = View.VISIBLE
                        id_verify_progress_bar.visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this@SecondRegisterActivity, error.toString(), Toast.LENGTH_LONG).show()
                    // Network or HTTP failures restore the button so the code can be sent again.
                    id_verify.visibility = View.VISIBLE
                    id_verify_progress_bar.visibility = View.GONE
                }
        ) {}
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun verifySuccess(response: String) {
        val responseObject = JSONObject(response)
        // The expected response shape is {"error": [...], "data": {"token": ...}}. A missing
        // "error" key, or a missing "data" or "token" on success, throws to the caller.
        val errorArray = responseObject.getJSONArray("error")
        if (errorArray.length() > 0) {
            val errorMessage = (errorArray[0] as JSONObject).getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            val dataObject = responseObject.getJSONObject("data")
            val token = dataObject.getString("token")

            val sharedPreferences: SharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("Token", token)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so reads of "Token" in the same process see the new value immediately.
            editor.apply()

            startActivity(Intent(this, MainActivity::class.java))
        }
        // This runs after both the error toast and the navigation, so the button is usable again
        // if the user returns to this screen.
        id_verify.visibility = View.VISIBLE
        id_verify_progress_bar.visibility = View.GONE
    }
}
