package com.garsara.nouralhoda

import android.view.View
import com.garsara.nouralhoda.Classes.BackgroundService
import com.garsara.nouralhoda.Main.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class NoticeTest : StandInHost() {
    private lateinit var service: ServiceController<BackgroundService>

    private fun data(change: JSONObject.() -> Unit) =
        StandIn.data.writeText(JSONObject(StandIn.data.readText()).apply(change).toString())

    private fun notification(id: String, text: String, onScreen: String) = JSONObject().put("id", id).put("txt", text)
        .put("created", "2026-12-1$id 10:00:00").put("display_time", "5").put("show_on_screen", onScreen)

    /**
     * MainActivity, with the service that it started created from its intent, as Android does, once
     * the service's first poll has shown the newest notice and back has closed its popup again.
     */
    private fun mainAfterTheFirstNotice(): MainActivity {
        // With no notifications only the notices are left, so the first poll shows the newest
        // notice.
        data { put("notifications", JSONArray()) }
        val main = openMain()
        val intent = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, intent.component!!.className)
        // startCommand(0, 1) delivers the first start; the last test calls it again with start id
        // 2.
        service = Robolectric.buildService(BackgroundService::class.java, intent).create().startCommand(0, 1)
        until { popup(main) == "New lectures every Friday" }
        back(main)
        assertEquals(null, popup(main))
        return main
    }

    /** One more 15 s poll of the service, run until both of its answers have been handled. */
    private fun poll() = assertEquals(2, requests("get_last_") { clock(15000) })

    private fun eid() = data { getJSONArray("notices").put(JSONObject().put("id", "3").put("txt", "Eid prayer").put("created", "2026-12-15 10:00:00")) }

    private fun popup(main: MainActivity) = main.popupFragment.run { if (isVisible) titleTextView.text.toString() else null }

    @Test
    fun newNoticesAndNotificationsReachTheScreen() {
        val main = mainAfterTheFirstNotice()

        // A display_time of 5 keeps the popup for 5000 ms, so it is still up after 4900 ms and
        // gone after 100 ms more.
        data { put("notifications", JSONArray().put(notification("3", "Live prayer at noon", "1"))) }
        clock(15000)
        until { popup(main) == "Live prayer at noon" }
        clock(4900)
        assertEquals("Live prayer at noon", popup(main))
        clock(100)
        assertEquals(null, popup(main))

        // A show_on_screen of 0 brings no popup and only the coloured dot. Opening the list hides
        // the dot, and the next poll does not bring it back for the same notification.
        data { getJSONArray("notifications").put(notification("4", "The app was updated", "0")) }
        clock(15000)
        until { main.id_color_view.visibility == View.VISIBLE }
        assertEquals(null, popup(main))
        main.id_notification.performClick()
        assertEquals(View.GONE, main.id_color_view.visibility)
        poll()
        assertEquals(View.GONE, main.id_color_view.visibility)
    }

    @Test
    fun aShownNoticeIsNotShownAgainAndANetworkErrorHidesThePopup() {
        val main = mainAfterTheFirstNotice()
        poll()
        assertEquals(null, popup(main))

        eid()
        clock(15000)
        until { popup(main) == "Eid prayer" }
        assertTrue(main.isOpen)
        // A body of { fails to parse, and the poll that follows hides the open popup.
        StandIn.data.writeText("{")
        clock(15000)
        until { popup(main) == null }
    }

    @Test
    fun aNoticeThatComesWhileTheAppIsAwayWaitsForItAndAnErrorAfterItHasGoneIsIgnored() {
        val main = mainAfterTheFirstNotice()
        val away = leave(main)
        eid()
        // The poll runs while the activity is stopped. The new notice is on screen as soon as the
        // activity has restarted and resumed.
        poll()
        away.restart().resume()
        assertEquals("Eid prayer", popup(main))

        leave(main, destroy = true)
        // After destroy the poll fails, and requests must still see both of its requests finish.
        StandIn.data.writeText("{")
        poll()
    }

    @Test
    fun aRestartedServicePollsOnceAStoppedOneNotAtAllAndABadDisplayTimeKeepsThePopup() {
        val main = mainAfterTheFirstNotice()
        // Four get_last_ requests over 29000 ms are two polls of two requests each, so the second
        // start adds no second polling loop.
        assertEquals(4, requests("get_last_") { service.startCommand(0, 2); clock(29000) })

        // With an empty display_time the popup is still up 10000 ms after the poll.
        data { put("notifications", JSONArray().put(notification("3", "Live prayer at noon", "1").put("display_time", ""))) }
        poll()
        clock(10000)
        assertEquals("Live prayer at noon", popup(main))

        service.destroy()
        // Once the service is destroyed, no get_last_ request is sent during 30000 ms.
        assertEquals(0, requests("get_last_") { clock(30000) })
    }
}
