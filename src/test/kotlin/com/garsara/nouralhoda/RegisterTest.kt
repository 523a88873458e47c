package com.garsara.nouralhoda

import android.app.Activity
import android.view.View
import com.garsara.nouralhoda.Launch.SecondRegisterActivity
import com.garsara.nouralhoda.Main.MainActivity
import kotlinx.android.synthetic.main.activity_register_first.*
import kotlinx.android.synthetic.main.activity_register_second.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : StandInHost() {
    private fun firstStep(first: String, last: String, email: String, phone: String): Activity {
        val launch = open(launcher())
        clock(1000)
        // With no token saved, the launcher's next activity is FirstRegisterActivity.
        return next(launch).apply {
            id_first_name_edit_text.setText(first)
            id_last_name_edit_text.setText(last)
            id_email_edit_text.setText(email)
            id_phone_edit_text.setText(phone)
            id_register.performClick()
        }
    }

    private fun secondStep(first: Activity): Activity {
        until { shadowOf(first).peekNextStartedActivity() != null }
        return next(first)
    }

    @Test
    fun registerHandsTheServersUniqueIdOn() {
        // Non-ASCII letters, & and spaces in the fields check that the values reach the server
        // intact; the account's full name is first and last name joined by a space.
        val first = firstStep("Amina Zahra", "Al-Ḥasan & Sons", "amina@example.org", "+961 1 234 567")
        until { shadowOf(first).peekNextStartedActivity() != null }
        // The UID extra is the key of the new account in server.accounts.
        val account = server.accounts[started(first, SecondRegisterActivity::class.java).getStringExtra("UID")]!!
        assertEquals("Amina Zahra Al-Ḥasan & Sons", account.fullName)
        assertEquals("+961 1 234 567", account.phone)
        // Once the answer has come, the register button is back and its progress bar is gone.
        assertEquals(View.VISIBLE, first.id_register.visibility)
        assertEquals(View.GONE, first.id_register_progress_bar.visibility)
    }

    @Test
    fun theSentCodeSavesTheTokenAndOpensTheMainScreen() {
        val second = secondStep(firstStep("Omar", "Haddad", "omar@example.org", "70123456"))
        val account = server.accounts[second.intent.getStringExtra("UID")]!!
        // Sends the code that the server holds for this account.
        second.id_code_edit_text.setText(account.code)
        second.id_verify.performClick()
        until { shadowOf(second).peekNextStartedActivity() != null }

        started(second, MainActivity::class.java)
        // The token saved under Preferences must map to the same account on the server.
        val token = app.getSharedPreferences("Preferences", 0).getString("Token", "")
        assertEquals(account, server.tokens[token])
        // A new launch with that token skips registration and reaches MainActivity.
        launchToMain()
    }

    @Test
    fun mistakesAreShownAndTheButtonsComeBack() {
        val accounts = server.accounts.size
        // An empty last name is caught on the device: the toast appears at once, and even after
        // 100 ms no account has been added.
        val empty = firstStep("Omar", "", "omar@example.org", "70123456")
        assertEquals(app.getString(R.string.alert_empty), toast())
        clock(100)
        assertEquals(accounts, server.accounts.size)

        // A single space passes the check on the device, and the refusal arrives later as the
        // server's own text.
        empty.id_last_name_edit_text.setText(" ")
        empty.id_register.performClick()
        until { toast() == "Every field is required" }
        assertEquals(View.VISIBLE, empty.id_register.visibility)
        assertNull(shadowOf(empty).peekNextStartedActivity())

        val second = secondStep(firstStep("Omar", "Haddad", "omar@example.org", "70123456"))
        // An empty code is refused on the device at once, and a wrong code is refused by the
        // server, after which the verify button returns.
        second.id_verify.performClick()
        assertEquals(app.getString(R.string.alert_empty), toast())
        second.id_code_edit_text.setText("wrong")
        second.id_verify.performClick()
        until { toast() == "The code is not correct" }
        assertEquals(View.VISIBLE, second.id_verify.visibility)
        assertNull(shadowOf(second).peekNextStartedActivity())
    }

    @Test
    fun aFailedRequestBringsTheButtonBack() {
        // A body of { makes registration fail, and the button comes back without a progress bar.
        StandIn.data.writeText("{")
        val first = firstStep("Omar", "Haddad", "omar@example.org", "70123456")
        until { first.id_register.visibility == View.VISIBLE }
        assertEquals(View.GONE, first.id_register_progress_bar.visibility)

        // Putting the data back lets the same screen register again, so the next failure can be
        // tried on the code step.
        StandIn.reset()
        first.id_register.performClick()
        val second = secondStep(first)
        StandIn.data.writeText("{")
        second.id_code_edit_text.setText("123456")
        second.id_verify.performClick()
        until { second.id_verify.visibility == View.VISIBLE }
        assertEquals(View.GONE, second.id_verify_progress_bar.visibility)
    }
}
