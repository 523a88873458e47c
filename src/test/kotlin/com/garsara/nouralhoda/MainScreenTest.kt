package com.garsara.nouralhoda

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garsara.nouralhoda.SingleActivities.MainChannelActivity
import com.garsara.nouralhoda.SingleActivities.NotificationsActivity
import com.garsara.nouralhoda.SingleActivities.SingleChannelActivity
import com.garsara.nouralhoda.SingleActivities.SingleQuranActivity
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_notifications.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class MainScreenTest : StandInHost() {
    /**
     * Compares drawables through constantState, because the view's background and a newly loaded
     * drawable are different objects, while two loads of the same resource share one constant
     * state.
     */
    private fun View.hasBackground(id: Int) = background.constantState == app.getDrawable(id)!!.constantState

    @Test
    fun tabsShowTheirFragmentAndMarkTheChosenTab() {
        val main = openMain()
        // Tabs and fragments are paired by index, so id_tab_2 goes with channelsFragment and so
        // on. id_tab_1 is left out because it starts an activity rather than showing a fragment.
        val tabs = listOf(main.id_tab_2, main.id_tab_3, main.id_tab_4, main.id_tab_5)
        val fragments = listOf(main.channelsFragment, main.videosFragment, main.radioFragment, main.quranFragment)
        for (chosen in tabs.indices) {
            tabs[chosen].performClick()
            // clock(0) runs the work that the click posted, so the fragments have changed before
            // isHidden is read.
            clock(0)
            // Exactly the chosen fragment is shown. For example, chosen = 1 expects the hidden
            // flags true, false, true, true.
            fragments.forEachIndexed { i, fragment -> assertEquals(i != chosen, fragment.isHidden) }
            tabs.forEachIndexed { i, tab ->
                assertEquals(i == chosen, tab.hasBackground(R.drawable.view_drawable_selected_focused))
                assertEquals(app.getColor(if (i == chosen) R.color.white else R.color.color_primary), tab.currentTextColor)
            }
        }
        // After the loop the last tab is the chosen one, so the first tab has gone back to its
        // plain background.
        assertTrue(tabs[0].hasBackground(R.drawable.view_drawable_layout))
        main.id_tab_1.performClick()
        started(main, MainChannelActivity::class.java)
    }

    @Test
    fun aboutAndDonationShowTheServersTextAndBackHidesThePopupFirst() {
        val main = openMain()
        // Both texts come from the server, so the popups can only be checked once both strings
        // have arrived.
        until { main.aboutString.isNotEmpty() && main.donationString.isNotEmpty() }
        for ((button, text) in listOf(main.id_about to "Nour Al Hoda brings", main.id_donation to "Support Nour Al Hoda")) {
            button.performClick()
            clock(0)
            assertTrue(main.popupFragment.isVisible)
            assertTrue(main.popupFragment.titleTextView.text.startsWith(text))
            back(main)
            assertTrue(main.popupFragment.isHidden)
            // This back press only hides the popup, so it must not raise the exit toast.
            assertNotEquals(app.getString(R.string.alert_exit), toast())
        }
    }

    @Test
    fun backTwiceWithinTwoSecondsLeavesTheApp() {
        val main = openMain()
        back(main)
        assertEquals(app.getString(R.string.alert_exit), toast())
        // At 2001 ms the first press has run out, so the next press counts as a first press again.
        // The third press, 1500 ms after that, falls inside the two-second window and finishes the
        // activity.
        clock(2001)
        back(main)
        assertFalse(main.isFinishing)
        clock(1500)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aChannelOpensItsPlayer() {
        // The name fixes the saved token, token-OmarHaddad, which the add-comment path below must
        // carry.
        val main = openMain("Omar Haddad")
        main.id_tab_2.performClick()
        val grid = main.channelsFragment.view!!.findViewById<RecyclerView>(R.id.id_recycler_view)
        assertEquals(listOf("Nour Al Hoda Live", "Hoda Kids"), titles(grid))
        // Row 1 is the second channel, Hoda Kids, and its id c2 appears in each path checked
        // below.
        row(grid, 1).performClick()
        val intent = started(main, SingleChannelActivity::class.java)
        assertEquals("Channel", intent.getStringExtra("Type"))
        assertEquals("Hoda Kids", intent.getStringExtra("Title"))
        assertEquals(server.base + "/media/c2.m3u8", intent.getStringExtra("ChannelPath"))
        assertEquals(server.base + "/images/c2-poster.png", intent.getStringExtra("Poster"))
        assertEquals("get_comments&target=c2", intent.getStringExtra("CommentsPath"))
        assertEquals("add_comment&token=token-OmarHaddad&target=c2", intent.getStringExtra("AddCommentsPath"))
    }

    @Test
    fun categoriesFilterTheVideosAndTheRadio() {
        val main = openMain()
        // This is the shared check for one tab. The category row must be All plus the server's two
        // categories, and the unfiltered grid must hold three items.
        fun check(tab: View, root: View, items: Int, cmd: String, type: String, categories: List<String>, chosen: List<String>) {
            tab.performClick()
            val row = root.findViewById<RecyclerView>(R.id.id_categories_recycler_view)
            val grid = root.findViewById<RecyclerView>(items)
            until { row.adapter!!.itemCount == 3 }
            assertEquals(listOf("All") + categories, titles(row))
            assertEquals(3, titles(grid).size)
            val (other, choice) = row(row, 1) to row(row, 2)
            // Clicking category 1 and then category 2 queues two requests for cmd. The grid is
            // emptied at once, before any answer arrives. requests then waits for both answers, so
            // the grid ends with the items of the last choice.
            assertEquals(2, requests(cmd) {
                other.performClick()
                choice.performClick()
                assertEquals(0, grid.adapter!!.itemCount)
            })
            assertEquals(chosen, titles(grid))
            // Only index 2, the last category chosen, keeps the selected background; neither All
            // nor the earlier choice does.
            val selected = (0 until 3).filter { row(row, it).hasBackground(R.drawable.view_drawable_selected) }
            assertEquals(listOf(2), selected)
            // Videos and radio open the same SingleChannelActivity, and the Type extra tells them
            // apart.
            row(grid, 0).performClick()
            val intent = started(main, SingleChannelActivity::class.java)
            assertEquals(type, intent.getStringExtra("Type"))
            assertEquals(chosen[0], intent.getStringExtra("Title"))
        }
        check(main.id_tab_3, main.videosFragment.view!!, R.id.id_videos_recycler_view, "get_videos_urls", "Video",
            listOf("Lectures", "Documentaries"), listOf("The Old Mosques"))
        check(main.id_tab_4, main.radioFragment.view!!, R.id.id_radios_recycler_view, "get_audios_urls", "Radio",
            listOf("Recitations", "Supplications"), listOf("Evening Supplication", "Night Supplication"))
    }

    @Test
    fun aRecitationOpensTheQuranPlayer() {
        val main = openMain()
        main.id_tab_5.performClick()
        val grid = main.quranFragment.view!!.findViewById<RecyclerView>(R.id.id_recycler_view)
        assertEquals(listOf("Al-Fatiha", "Al-Baqara", "Al-Imran"), titles(grid))
        row(grid, 1).performClick()
        val intent = started(main, SingleQuranActivity::class.java)
        assertEquals("Al-Baqara", intent.getStringExtra("Title"))
        // The recitation path is absolute under the server's base; row 1 is the second entry, so
        // its file is 002.mp3.
        assertEquals(server.base + "/media/quran/002.mp3", intent.getStringExtra("Path"))
    }

    @Test
    fun noticesAndNotificationsListTheirTexts() {
        val main = openMain()
        // Notices and notifications open the same NotificationsActivity and differ only in the
        // title and the texts listed.
        for ((button, title, texts) in listOf(
            Triple(main.id_notice, "Notices", listOf("Welcome to Nour Al Hoda", "New lectures every Friday")),
            Triple(main.id_notification, "Notifications", listOf("The app was updated", "Live prayer at noon")))) {
            button.performClick()
            val list = open(started(main, NotificationsActivity::class.java))
            assertEquals(title, list.id_title_text_view.text)
            assertEquals(texts, titles(list.id_recycler_view))
            assertEquals(View.GONE, list.id_progress_bar.visibility)
            list.id_back.performClick()
            assertTrue(list.isFinishing)
        }
    }

    @Test
    fun anAnswerOfAnotherShapeShowsAToastAndKeepsTheProgressBar() {
        // Renames the txt key of the first notice to text, so the answer is still valid JSON but
        // lacks the field the list reads.
        StandIn.data.writeText(File("stubs/content.json").readText().replace("\"txt\": \"Welcome", "\"text\": \"Welcome"))
        val main = openMain()
        main.id_notice.performClick()
        val list = open(started(main, NotificationsActivity::class.java))
        // The parse failure reaches the user as a toast naming JSONException. The progress bar
        // stays visible because the list is never filled.
        until { toast()?.contains("JSONException") == true }
        assertEquals(View.VISIBLE, list.id_progress_bar.visibility)
    }

    @Test
    fun answersThatComeAfterTheMainScreenHasGoneAreDropped() {
        // Runs once with the normal answer and once with a cut-off body, so both the answer path
        // and the error path are reached.
        for (broken in listOf(false, true)) {
            if (broken) StandIn.data.writeText("{")
            // The queue is stopped while MainActivity opens and is destroyed, so its two
            // get_any_cats requests only go out after the activity is gone. requests must still
            // see both of them finish.
            assertEquals(2, requests("get_any_cats") {
                queue().stop()
                leave(openMain(), destroy = true)
                queue().start()
            })
        }
    }
}
