/*
 * Registers a new user by sending first name, last name, email and phone to the server, then opens
 * SecondRegisterActivity with the unique id the server returns. The register button's click
 * handler checks that all four fields are filled, swaps the button for a progress bar and calls
 * register(). register() builds the request URL and queues a Volley POST through Singleton. The
 * response goes to registerSuccess, which reads an "error" array and a "data" object. A server
 * error, a JSON parse failure, a network error and a success all end by showing the button again
 * and hiding the progress bar.
 */
package com.garsara.nouralhoda.Launch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.R

import kotlinx.android.synthetic.main.activity_register_first.*

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class FirstRegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_first)
        setViews()
    }

    // Leaves the app instead of going back to the launch screen
    override fun onBackPressed() {
        finishAffinity()
    }

    /**
     * Input fields get the layout drawables (flag true) and the button gets the plain ones (flag
     * false), so focus styling differs between the two kinds of view.
     */
    fun setViews() {
        setFocus(id_first_name_edit_text, true)
        setFocus(id_last_name_edit_text, true)
        setFocus(id_email_edit_text, true)
        setFocus(id_phone_edit_text, true)
        setFocus(id_register, false)

        id_register.setOnClickListener {
            // Only emptiness is checked, so a field holding just spaces counts as filled, and the
            // email and phone formats are not validated on this screen.
            if (id_first_name_edit_text.text.toString().isNotEmpty()
                    && id_last_name_edit_text.text.toString().isNotEmpty()
                    && id_email_edit_text.text.toString().isNotEmpty()
                    && id_phone_edit_text.text.toString().isNotEmpty()) {
                // The button stays gone until one of the response paths restores it, so it can't
                // be tapped again while a registration request is pending.
                id_register.visibility = View.GONE
                id_register_progress_bar.visibility = View.VISIBLE
                register()
            } else {
                Toast.makeText(this, getString(R.string.alert_empty), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Each call replaces any focus listener set earlier on the view. The flag only chooses which
     * pair of drawables to swap between on focus gain and loss.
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

    fun register() {
        // Every value is URL-encoded as UTF-8 before it goes into the query string, so spaces or
        // '&' in a name can't break the parameter list. For example, "Ali Reza" is sent as
        // "Ali+Reza". The anonymous subclass adds no body parameters, so all data travels in the
        // URL.
        val url = Constants.url + "register&first_name=" +
                URLEncoder.encode(id_first_name_edit_text.text.toString(), "UTF-8") + "&last_name=" +
                URLEncoder.encode(id_last_name_edit_text.text.toString(), "UTF-8") + "&email=" +
                URLEncoder.encode(id_email_edit_text.text.toString(), "UTF-8") + "&phone=" +
                URLEncoder.encode(id_phone_edit_text.text.toString(), "UTF-8")

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    try {
                        // If registerSuccess throws, its own restore lines at the end are skipped,
                        // so this catch shows the error and restores the button itself.
                        registerSuccess(response)
                    } catch (e: JSONException) {
                        Toast.makeText(this@FirstRegisterActivity, e.toString(), Toast.LENGTH_LONG).show()
                        id_register.visibility = View.VISIBLE
                        id_register_progress_bar.visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this@FirstRegisterActivity, error.toString(), Toast.LENGTH_LONG).show()
                    // A network or HTTP failure lands here, and the button is restored so the user
                    // can try again.
                    id_register.visibility = View.VISIBLE
                    id_register_progress_bar.visibility = View.GONE
                }
        ) {}
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun registerSuccess(response: String) {
        // The expected response shape is {"error": [...], "data": {"unique_id": ...}}. A missing
        // "error" key, or on success a missing "data" or "unique_id", throws JSONException to the
        // caller.
        val responseObject = JSONObject(response)
        val errorArray = responseObject.getJSONArray("error")
        if (errorArray.length() > 0) {
            // Only the first entry's message is shown, even if the server returns several errors.
            val errorMessage = (errorArray[0] as JSONObject).getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            val dataObject = responseObject.getJSONObject("data")
            val uid = dataObject.getString("unique_id")

            val intent = Intent(this, SecondRegisterActivity::class.java)
            // The "UID" key must match the one SecondRegisterActivity reads with getStringExtra,
            // because that screen throws if the extra is absent.
            intent.putExtra("UID", uid)
            startActivity(intent)
        }
        // This runs on both branches, so the button is visible again if the user comes back from
        // the next screen.
        id_register.visibility = View.VISIBLE
        id_register_progress_bar.visibility = View.GONE
    }
}
