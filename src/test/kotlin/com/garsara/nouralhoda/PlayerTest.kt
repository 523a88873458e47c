package com.garsara.nouralhoda

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Main.MainActivity
import com.garsara.nouralhoda.SingleActivities.MainChannelActivity
import com.garsara.nouralhoda.SingleActivities.SingleChannelActivity
import com.garsara.nouralhoda.SingleActivities.SingleQuranActivity
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_single_channel.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

class PlayerTest : StandInHost() {
    /**
     * The shadow exposes the URI, the state and the listeners that Robolectric records, since no
     * media really plays in the test.
     */
    private fun Activity.video() = shadowOf(findViewById<VideoView>(R.id.id_video_view))

    private fun Activity.position() = findViewById<VideoView>(R.id.id_video_view).currentPosition

    private fun Activity.poster() = findViewById<ImageView>(R.id.id_video_image_view)

    /** Chooses the item at [position] of a fragment's grid, as the user does, and opens its player. */
    private fun watch(main: MainActivity, tab: View, fragment: Fragment, grid: Int, position: Int): SingleChannelActivity {
        tab.performClick()
        row(fragment.view!!.findViewById(grid), position).performClick()
        // The cast holds because channels, videos and radio all open SingleChannelActivity.
        return next(main) as SingleChannelActivity
    }

    /** The comments that a player lists, once the server's answer has reached it. */
    private fun comments(player: Activity) = (0 until player.run {
        until { id_comments_progress_bar.visibility == View.GONE }
        id_comments_recycler_view.adapter!!.itemCount
    }).map {
        row(player.id_comments_recycler_view, it).run {
            findViewById<TextView>(R.id.id_name_text_view).text.toString() + findViewById<TextView>(R.id.id_comment_text_view).text
        }
    }

    /** Presses the video area and opens the full-screen player that it starts. */
    private fun fullScreen(player: Activity): Pair<Activity, Int> {
        player.id_video_layout.performClick()
        // Pressing the video area pauses the small player before the full-screen player opens.
        assertEquals(ShadowVideoView.PAUSE, player.video().currentVideoState)
        val started = shadowOf(player).nextStartedActivityForResult
        // The request code is kept so that a test can hand the full-screen result back through
        // callOnActivityResult.
        return open(started.intent) to started.requestCode
    }

    @Test
    fun theMainChannelPlaysTheServersStreamWithCommentsAndSimilarChannels() {
        val main = openMain()
        main.id_tab_1.performClick()
        val channel = next(main) as MainChannelActivity
        assertEquals(app.getString(R.string.nour_al_hoda_channel), channel.id_title_text_view.text)
        // The stream URI is set only after the server's answer, so the test waits for it before
        // checking that playback has started.
        until { channel.video().videoURIString == server.base + "/media/nour-al-hoda.m3u8" }
        assertEquals(ShadowVideoView.START, channel.video().currentVideoState)
        // until(200) moves the clock 200 ms each round, so image loading that waits on time can
        // finish.
        until(200) { channel.poster().drawable != null }
        assertEquals(listOf("Nour Al Hoda Live", "Hoda Kids"), titles(channel.id_similar_recycler_view))
        until { channel.id_comments_progress_bar.visibility == View.GONE }
        // Nothing is prepared in the test, so the prepared listener is called by hand, and the
        // poster hides in response.
        channel.video().onPreparedListener.onPrepared(null)
        assertEquals(View.GONE, channel.poster().visibility)

        val (full, _) = fullScreen(channel)
        assertEquals(server.base + "/media/nour-al-hoda.m3u8", full.video().videoURIString)
        back(full)
        assertTrue(full.isFinishing)
    }

    @Test
    fun watchingAVideoWithItsCommentsAndSimilarItems() {
        // Seeds one comment for v2, the second video, before its player opens.
        server.comments["v2"] = mutableListOf("Ali Saleh" to "Beautiful lecture")
        val main = openMain("Amina Zahra")
        val player = watch(main, main.id_tab_3, main.videosFragment, R.id.id_videos_recycler_view, 1)
        assertEquals("Lecture on Gratitude", player.id_title_text_view.text)
        assertEquals(server.base + "/media/v2.mp4", player.video().videoURIString)
        until(200) { player.poster().drawable != null }
        player.video().onPreparedListener.onPrepared(null)
        assertEquals(View.GONE, player.poster().visibility)
        assertEquals(listOf("Ali Saleh:Beautiful lecture"), comments(player))

        server.comments["v2"]!!.add("Omar Haddad" to "Thank you")
        // After 10000 ms the player loads the comments again and picks up the one added on the
        // server.
        clock(10000)
        until { player.id_comments_recycler_view.adapter!!.itemCount == 2 }

        // The text contains & to check that the comment reaches the server intact.
        player.id_comment_edit_text.setText("May God reward you & yours")
        player.id_send.performClick()
        // Success shows as three comments on the server and an empty field.
        until { server.comments["v2"]!!.size == 3 && player.id_comment_edit_text.text.isEmpty() }
        assertEquals("Amina Zahra" to "May God reward you & yours", server.comments["v2"]!!.last())
        assertEquals("Amina Zahra:May God reward you & yours", comments(player).last())
        assertEquals("", player.id_comment_edit_text.text.toString())

        // A similar item opens in the same activity: the title, URI and comments path switch to
        // v3, and the poster shows again until the video is prepared.
        row(player.id_similar_recycler_view, 2).performClick()
        assertEquals("The Old Mosques", player.id_title_text_view.text)
        assertEquals(View.VISIBLE, player.poster().visibility)
        assertEquals(server.base + "/media/v3.mp4", player.video().videoURIString)
        assertEquals("get_comments&target=v3", player.commentsPath)
        until { player.id_comments_progress_bar.visibility == View.GONE }
        // v3 has no seeded comments, so the list is empty once loading ends.
        assertEquals(0, player.id_comments_recycler_view.adapter!!.itemCount)
    }

    @Test
    fun anEmptyOrRefusedCommentKeepsTheFieldAndAClosedTargetHidesTheComments() {
        saveToken("unknown-token")
        val main = launchToMain()
        val player = watch(main, main.id_tab_2, main.channelsFragment, R.id.id_recycler_view, 0)
        until { player.id_comments_progress_bar.visibility == View.GONE }
        // Sending with an empty field changes nothing: the send button stays and no progress bar
        // appears.
        player.id_send.performClick()
        assertEquals(View.VISIBLE, player.id_send.visibility)
        assertEquals(View.GONE, player.id_send_progress_bar.visibility)

        player.id_comment_edit_text.setText("Hello")
        player.id_send.performClick()
        until { toast() == "Please register to comment" }
        assertEquals("Hello", player.id_comment_edit_text.text.toString())
        assertEquals(View.VISIBLE, player.id_send.visibility)
        // c1 is the first channel; the refused comment was not stored for it.
        assertEquals(null, server.comments["c1"])
        assertEquals(View.VISIBLE, player.id_comments_layout.visibility)

        back(player)
        // The second channel's comments are closed, so the comment area is hidden once loading
        // ends.
        val closed = watch(main, main.id_tab_2, main.channelsFragment, R.id.id_recycler_view, 1)
        until { closed.id_comments_progress_bar.visibility == View.GONE }
        assertEquals(View.GONE, closed.id_comments_layout.visibility)
    }

    @Test
    fun fullScreenKeepsThePositionSeeksAndToggles() {
        val main = openMain()
        val player = watch(main, main.id_tab_3, main.videosFragment, R.id.id_videos_recycler_view, 0)
        // Full screen must start at the small player's position, 25000 ms.
        player.id_video_view.seekTo(25000)
        val (full, request) = fullScreen(player)
        assertEquals(server.base + "/media/v1.mp4", full.video().videoURIString)
        assertEquals(25000, full.position())
        // Each DPAD key moves the position by 10000 ms: left gives 15000, and two rights then give
        // 35000.
        key(full, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(15000, full.position())
        key(full, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(full, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(35000, full.position())
        key(full, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(ShadowVideoView.PAUSE, full.video().currentVideoState)
        // A press on the video resumes playback after the play/pause key paused it.
        full.findViewById<View>(R.id.id_video_view).performClick()
        assertEquals(ShadowVideoView.START, full.video().currentVideoState)
        back(full)
        // Back closes with RESULT_OK, and passing that result to the small player moves it to
        // 35000.
        assertEquals(Activity.RESULT_OK, shadowOf(full).resultCode)
        shadowOf(player).callOnActivityResult(request, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertEquals(35000, player.position())

        back(player)
        val radio = watch(main, main.id_tab_4, main.radioFragment, R.id.id_radios_recycler_view, 0)
        until(200) { radio.poster().drawable != null }
        // For radio the poster stays visible after preparing, in the small player and in full
        // screen.
        radio.video().onPreparedListener?.onPrepared(null)
        assertEquals(View.VISIBLE, radio.poster().visibility)
        val (radioFull, _) = fullScreen(radio)
        until(200) { radioFull.poster().drawable != null }

        back(radio)
        val channel = watch(main, main.id_tab_2, main.channelsFragment, R.id.id_recycler_view, 0)
        // A channel keeps no position. Full screen starts at 0, DPAD right leaves it at 0, and
        // back closes with RESULT_CANCELED.
        channel.id_video_view.seekTo(25000)
        val (channelFull, _) = fullScreen(channel)
        assertEquals(0, channelFull.position())
        key(channelFull, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(0, channelFull.position())
        back(channelFull)
        assertTrue(channelFull.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(channelFull).resultCode)
    }

    @Test
    fun aRecitationPlaysAndComesBackFromFullScreenWhereItWas() {
        val main = openMain()
        main.id_tab_5.performClick()
        row(main.quranFragment.view!!.findViewById(R.id.id_recycler_view), 2).performClick()
        val quran = next(main) as SingleQuranActivity
        assertEquals("Al-Imran", quran.findViewById<TextView>(R.id.id_title_text_view).text)
        assertEquals(server.base + "/media/quran/003.mp3", quran.video().videoURIString)
        assertEquals(ShadowVideoView.START, quran.video().currentVideoState)

        quran.findViewById<VideoView>(R.id.id_video_view).seekTo(5000)
        val (full, request) = fullScreen(quran)
        // The Quran's full screen uses the image_quran resource as its poster.
        assertEquals(R.drawable.image_quran, shadowOf(full.poster().drawable).createdFromResId)
        assertEquals(5000, full.position())
        // One DPAD right moves 5000 to 15000, and the recitation takes that position back through
        // the result.
        key(full, KeyEvent.KEYCODE_DPAD_RIGHT)
        back(full)
        shadowOf(quran).callOnActivityResult(request, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertEquals(15000, quran.position())
    }

    @Test
    fun backHidesAPopupBeforeLeavingEachPlayer() {
        val main = openMain()
        // The lambdas let each screen be opened fresh in turn. The last entry opens a Quran player
        // first and then uses its full-screen activity.
        val quran = {
            main.id_tab_5.performClick()
            row(main.quranFragment.view!!.findViewById(R.id.id_recycler_view), 0).performClick()
            next(main)
        }
        val screens = listOf(
            { watch(main, main.id_tab_3, main.videosFragment, R.id.id_videos_recycler_view, 0) },
            { main.id_tab_1.performClick(); next(main) }, quran, { fullScreen(quran()).first })
        for (front in screens) {
            val screen = front() as AppCompatActivity
            // Fills and shows the popup through the global Constants.fragment and showFragment,
            // which act on the screen in front.
            Constants.fragment.titleTextView.text = "A notice"
            Constants.showFragment!!()
            clock(0)
            // single requires exactly one fragment on the screen, the popup, and it must now be
            // visible.
            assertNotNull(screen.supportFragmentManager.fragments.single { it.isVisible })
            // The first back only hides the popup; the second leaves the screen.
            back(screen)
            assertFalse(screen.isFinishing)
            assertTrue(screen.supportFragmentManager.fragments.single().isHidden)
            back(screen)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun aFailedCommentCanBeSentAgainAndAClosedPlayerStopsRefreshing() {
        val main = openMain()
        main.id_tab_1.performClick()
        // Covers both the main channel and a video player, and each must have loaded its comments
        // before the data is broken.
        val players = listOf(next(main), watch(main, main.id_tab_3, main.videosFragment, R.id.id_videos_recycler_view, 0))
        players.forEach { player -> until { player.id_comments_progress_bar.visibility == View.GONE } }
        // A body of { makes sending fail. The send button comes back and the text stays, so the
        // comment can be sent again.
        StandIn.data.writeText("{")
        for (player in players) {
            player.id_comment_edit_text.setText("Hello")
            player.id_send.performClick()
            until { player.id_send.visibility == View.VISIBLE }
            assertEquals(View.GONE, player.id_send_progress_bar.visibility)
            assertEquals("Hello", player.id_comment_edit_text.text.toString())
            leave(player, destroy = true)
        }
        // With both players destroyed, 20000 ms pass without any get_comments request, so the
        // reloading ends with the activity.
        assertEquals(0, requests("get_comments") { clock(20000) })
    }
}
