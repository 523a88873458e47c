/*
 * Polls the server on a timer with two Volley POST requests, one for the latest notice and one for
 * the latest notification. Each JSON reply's id is compared with the last id kept in the
 * "Preferences" shared preferences. A new id is saved, its text goes onto the shared popup
 * fragment in Constants, and the showFragment callback shows it. A notification not flagged for
 * the screen fires setNotification instead, and a shown one is hidden after its display_time.
 * Constants.fragment must be assigned before any new id arrives.
 */
package com.garsara.nouralhoda.Classes

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject

class BackgroundService : Service() {
    /**
     * The running poll timer; setTimer replaces it and onDestroy cancels it.
     */
    lateinit var timer: CountDownTimer

    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    // A sticky restart delivers a null intent
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start, sticky restarts included, rebuilds the timer, and setTimer cancels the old
        // one first so polling loops never stack.
        setTimer()
        return START_STICKY
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    // Restarts the service when the app's task is removed
    override fun onTaskRemoved(rootIntent: Intent) {
        val restartServiceIntent = Intent(applicationContext,this.javaClass)
        restartServiceIntent.setPackage(packageName)
        startService(restartServiceIntent)
        super.onTaskRemoved(rootIntent)
    }

    // Polls the server for the latest notice and notification every 15 seconds
    fun setTimer() {
        // 36,000,000 ms is 10 hours, so about 2,400 ticks. onFinish is empty, so polling ends
        // after 10 hours unless the service is started again, which replaces the running timer.
        if (::timer.isInitialized)
            timer.cancel()
        timer = object : CountDownTimer(36000000, 15000) {
            override fun onTick(millis: Long) {
                getNotice()
                getNotification()
            }
            override fun onFinish() {
            }
        }
        timer.start()
    }

    fun getNotice() {
        // Constants.url ends in cmd=, so this gives a URL such as
        // ...api.php?client=true&cmd=get_last_notice.
        val url = Constants.url+"get_last_notice"

        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url, Response.Listener { response ->
                try {
                    // A reply that fails to parse is dropped before its id is stored, so the next
                    // tick tries again.
                    noticeSuccess(response)
                } catch (e: JSONException) { }
            }, Response.ErrorListener {
                Constants.hideFragment?.let { it() }
            }) {}

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun noticeSuccess(response: String) {
        val jsonObject = JSONObject(response)

        val noticeID = jsonObject.getString("id")
        val noticeText = jsonObject.getString("txt")
        // The value is unused, but a reply without created throws here, before any id is saved.
        jsonObject.getString("created")

        val sharedPref = getSharedPreferences("Preferences", MODE_PRIVATE)
        val oldNoticeID = sharedPref.getString("NoticeID", "")

        // If ids 7, 7, 8 arrive on three ticks, notice 7 is shown once and then notice 8.
        if (oldNoticeID == noticeID)
            return
        else
            with(sharedPref.edit()) {
                putString("NoticeID", noticeID)
                apply()
            }

        Constants.fragment.titleTextView.text = noticeText
        Constants.showFragment?.let { it() }
    }


    fun getNotification() {
        val url = Constants.url+"get_last_notf"

        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url, Response.Listener { response ->
                try {
                    notificationSuccess(response)
                } catch (e: JSONException) { }
            }, Response.ErrorListener {

            }) {}

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun notificationSuccess(response: String) {
        val jsonObject = JSONObject(response)

        val notificationID = jsonObject.getString("id")
        val notificationText = jsonObject.getString("txt")
        jsonObject.getString("created")
        jsonObject.getString("display_time")
        val showOnScreen = jsonObject.getString("show_on_screen")

        val sharedPref = getSharedPreferences("Preferences", MODE_PRIVATE)
        val oldNotificationID = sharedPref.getString("NotificationID", "")

        if (oldNotificationID == notificationID)
            return
        // The id is stored before the screen check, so either outcome happens only once per id.
        with(sharedPref.edit()) {
            putString("NotificationID", notificationID)
            apply()
        }

        // For example, show_on_screen "0" fires setNotification and leaves the popup alone.
        if (showOnScreen != "1") {
            Constants.setNotification?.let { it() }
            return
        }


        Constants.fragment.titleTextView.text = notificationText
        Constants.showFragment?.let { it() }

        // display_time is given in seconds. One that isn't a number throws JSONException here, and
        // the popup stays until it is closed.
        val displayTime = jsonObject.getLong("display_time")
        // Volley delivers replies on the main thread, so this Handler posts to its looper;
        // display_time 30 hides the popup after 30,000 ms.
        Handler().postDelayed({
            Constants.hideFragment?.let { it() }
        }, displayTime * 1000)

    }
}
