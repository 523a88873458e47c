/*
 * Shows a main screen where tab clicks switch among four content fragments. All four are added
 * once, hidden, and then shown or hidden rather than replaced, so each keeps its state. A shared
 * popup fragment in its own container shows the about and donation texts, which two POST requests
 * fetch at creation into fields that the click handlers read later. Each resume hands show, hide
 * and notification callbacks to the static Constants holder. The isOpen flag makes back close the
 * popup first, and a two-second isClosing window requires a second back press to exit.
 */
package com.garsara.nouralhoda.Main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Classes.BackgroundService
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.R
import com.garsara.nouralhoda.SingleActivities.MainChannelActivity
import com.garsara.nouralhoda.SingleActivities.NotificationsActivity

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * The content fragment now shown. It is null until the first tab click, so at start all four
     * stay hidden and the container is empty.
     */
    var lastFragment: Fragment? = null
    /**
     * The tab that has the selected style, read by the focus listeners to choose between selected
     * and plain backgrounds.
     */
    var lastTextView: TextView? = null

    /**
     * True for 2000 ms after a first back press; a second press inside that window exits.
     */
    var isClosing = false
    /**
     * True while the popup is shown, set both by the clicks here and by the Constants callbacks,
     * so back hides the popup instead of counting toward exit.
     */
    var isOpen = false

    val appFragmentManager: FragmentManager = this.supportFragmentManager
    /**
     * Each fragment is created once with the activity, and the same instance is added in
     * setFragments and reused for every show and hide.
     */
    val channelsFragment = ChannelsFragment.newInstance()
    val videosFragment = VideosFragment.newInstance()
    val radioFragment = RadioFragment.newInstance()
    val quranFragment = QuranFragment.newInstance()
    val popupFragment = PopupFragment.newInstance()

    /**
     * Empty until the matching request succeeds; a click before then shows the popup with an empty
     * title.
     */
    var aboutString = ""
    var donationString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setFragments()
        setViews()
        // Both requests run asynchronously and only fill the strings; nothing is redrawn when they
        // arrive.
        getAbout()
        getDonation()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the static callbacks are re-pointed at the instance that
        // resumed most recently.
        setPopupFragment()
    }

    override fun onBackPressed() {
        // With the popup open, back only hides it. With it closed, the first press shows a toast
        // and the second within 2000 ms exits.
        if (isOpen) {
            isOpen = false
            appFragmentManager.beginTransaction().hide(popupFragment).commit()
        } else {
            if (isClosing)
                finishAffinity()
            else {
                isClosing = true
                // The reset is posted to this thread's looper, so the flag clears itself if no
                // second press comes.
                Handler().postDelayed({
                    isClosing = false
                }, 2000)
                Toast.makeText(this, getString(R.string.alert_exit), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun setFragments() {
        // Each fragment gets its own transaction and is added hidden. The popup goes into a
        // separate container from the four content fragments.
        appFragmentManager.beginTransaction().add(R.id.id_container, channelsFragment).hide(channelsFragment).commit()
        appFragmentManager.beginTransaction().add(R.id.id_container, videosFragment).hide(videosFragment).commit()
        appFragmentManager.beginTransaction().add(R.id.id_container, radioFragment).hide(radioFragment).commit()
        appFragmentManager.beginTransaction().add(R.id.id_container, quranFragment).hide(quranFragment).commit()
        appFragmentManager.beginTransaction().add(R.id.id_popup_container, popupFragment).hide(popupFragment).commit()

        startService(Intent(applicationContext, BackgroundService::class.java))
    }

    fun setPopupFragment() {
        Constants.fragment = popupFragment

        // The service may call these while this activity is stopped or after it is gone, so they
        // allow state loss, which also lets a gone activity ignore them.
        Constants.showFragment = {
            isOpen = true
            appFragmentManager.beginTransaction().show(popupFragment).commitAllowingStateLoss()
        }
        // The hide callback clears isOpen as well as hiding, so back does not try to hide the
        // popup again.
        Constants.hideFragment = {
            isOpen = false
            appFragmentManager.beginTransaction().hide(popupFragment).commitAllowingStateLoss()
        }
        // Reveals the colored marker; clicking the notification button hides it again.
        Constants.setNotification = {
            id_color_view.visibility = View.VISIBLE
        }
    }

    fun setViews() {
        // The marker starts hidden; only the setNotification callback shows it.
        id_color_view.visibility = View.GONE

        // Tabs use the TextView overload so their focus look depends on selection. The other four
        // buttons use the variant with background false.
        setFocus(id_tab_1)
        setFocus(id_tab_2)
        setFocus(id_tab_3)
        setFocus(id_tab_4)
        setFocus(id_tab_5)
        setFocus(id_donation, false)
        setFocus(id_about, false)
        setFocus(id_notice, false)
        setFocus(id_notification, false)

        // Tab 1 opens a separate activity and never becomes lastTextView, so it never gets the
        // selected style.
        id_tab_1.setOnClickListener {
            startActivity(Intent(this, MainChannelActivity::class.java))
        }
        id_tab_2.setOnClickListener {
            updateUI(channelsFragment, id_tab_2)
        }
        id_tab_3.setOnClickListener {
            updateUI(videosFragment, id_tab_3)
        }
        id_tab_4.setOnClickListener {
            updateUI(radioFragment, id_tab_4)
        }
        id_tab_5.setOnClickListener {
            updateUI(quranFragment, id_tab_5)
        }
        id_donation.setOnClickListener {
            isOpen = true
            // The text is set before the popup is shown, so one popup serves both messages.
            popupFragment.titleTextView.text = donationString
            appFragmentManager.beginTransaction().show(popupFragment).commit()
        }
        id_about.setOnClickListener {
            isOpen = true
            popupFragment.titleTextView.text = aboutString
            appFragmentManager.beginTransaction().show(popupFragment).commit()
        }
        id_notice.setOnClickListener {
            val intent = Intent(this, NotificationsActivity::class.java)
            // Notices and notifications open the same activity and differ only in these title and
            // path extras.
            intent.putExtra("Title", "Notices")
            intent.putExtra("Path", "get_notices")
            startActivity(intent)
        }
        id_notification.setOnClickListener {
            id_color_view.visibility = View.GONE
            val intent = Intent(this, NotificationsActivity::class.java)
            intent.putExtra("Title", "Notifications")
            intent.putExtra("Path", "get_notfs")
            startActivity(intent)
        }

    }

    fun updateUI(fragment: Fragment, textView: TextView) {
        // Hide and show are separate commits; clicking the current tab hides and then reshows the
        // same fragment.
        if (lastFragment != null)
            appFragmentManager.beginTransaction().hide(lastFragment!!).commit()
        appFragmentManager.beginTransaction().show(fragment).commit()
        lastFragment = fragment

        if (lastTextView != null) {
            // The previous tab is reset to the plain background and primary text color before the
            // new tab is styled.
            lastTextView!!.setBackgroundResource(R.drawable.view_drawable_layout)
            lastTextView!!.setTextColor(getColor(R.color.color_primary))
        }
        textView.setBackgroundResource(R.drawable.view_drawable_selected_focused)
        textView.setTextColor(getColor(R.color.white))
        lastTextView = textView
    }

    /**
     * With background true, focus switches between the layout drawables. With false, it switches
     * between view_drawable_focused and view_drawable.
     */
    fun setFocus(view: View, background: Boolean) {
        view.setOnFocusChangeListener { _, hasFocus ->
            if (background) {
                if (hasFocus)
                    view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                else
                    view.setBackgroundResource(R.drawable.view_drawable_layout)
            } else {
                if (hasFocus)
                    view.setBackgroundResource(R.drawable.view_drawable_focused)
                else
                    view.setBackgroundResource(R.drawable.view_drawable)
            }
        }
    }

    /**
     * The background comes from two tests, focus and selection. For example, focus leaving the
     * selected tab gives view_drawable_selected, and focus leaving any other tab gives
     * view_drawable_layout.
     */
    fun setFocus(textView: TextView) {
        textView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (textView == lastTextView) {
                    textView.setBackgroundResource(R.drawable.view_drawable_selected_focused)
                } else {
                    textView.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                }
            } else {
                if (textView == lastTextView) {
                    textView.setBackgroundResource(R.drawable.view_drawable_selected)
                } else {
                    textView.setBackgroundResource(R.drawable.view_drawable_layout)
                }
            }
        }
    }

    fun getAbout() {
        val url = Constants.url + "get_about"
        // The body is parsed in aboutSuccess. Parse errors and network errors both show their text
        // in a long toast.
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
            try {
                aboutSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
        }) {}
        // Volley delivers the listener on the main thread, so the toasts and field writes run
        // there.
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun aboutSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // getBoolean throws JSONException if "error" is missing, which the caller catches. When
        // error is true, aboutString keeps its old value.
        val error = jsonObject.getBoolean("error")
        if (!error) {
            val data = jsonObject.getJSONObject("data")
            aboutString = data.getString("message")
        }
    }

    fun getDonation() {
        // Same flow as getAbout, but for the donation text.
        val url = Constants.url + "get_donation"
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
            try {
                donationSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
        }) {}
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun donationSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // As in aboutSuccess, a true error flag leaves donationString unchanged.
        val error = jsonObject.getBoolean("error")
        if (!error) {
            val data = jsonObject.getJSONObject("data")
            donationString = data.getString("message")
        }
    }
}
