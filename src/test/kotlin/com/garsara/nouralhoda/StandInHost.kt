package com.garsara.nouralhoda

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RequestQueue.RequestEvent
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.Main.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ContentServer
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The stand-in server, started once per sandbox on a copy of its data, which tests may change. */
object StandIn {
    val data: File = File.createTempFile("content", ".json")
    val server: ContentServer by lazy {
        ContentServer(data).start().also { System.setProperty("nouralhoda.server", it.base) }
    }

    /** Puts the given data back. */
    fun reset() = File("stubs/content.json").copyTo(data, true)
}

/** The host's part for the tests: the stand-in, Picasso's provider, the main looper, started activities. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class StandInHost {
    val app get() = RuntimeEnvironment.getApplication()
    val server get() = StandIn.server

    @Before
    fun host() {
        StandIn.reset()
        server
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private val opened = mutableListOf<ActivityController<Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            .also { opened += it }.get()

    /** Pauses and stops [activity] as Android does when another app comes to the front, and destroys it if [destroy]. */
    fun leave(activity: Activity, destroy: Boolean = false): ActivityController<Activity> =
        opened.single { it.get() === activity }.pause().stop().apply { if (destroy) destroy() }

    /** The app's one Volley queue. */
    @Suppress("UNCHECKED_CAST")
    fun queue() = (Singleton::class.java.getDeclaredField("requestQueue\$delegate").apply { isAccessible = true }
        .get(Singleton.getInstance(app)) as Lazy<RequestQueue>).value

    /** Runs [action], then the main looper until each request for [cmd] that it queued has been answered or cancelled; gives their count. */
    fun requests(cmd: String, action: () -> Unit): Int {
        val sent = ConcurrentHashMap.newKeySet<Request<*>>()
        val finished = ConcurrentHashMap.newKeySet<Request<*>>()
        val listener = RequestQueue.RequestEventListener { request, event ->
            if (event == RequestEvent.REQUEST_QUEUED && request.url.contains("cmd=$cmd")) sent += request
            if (event == RequestEvent.REQUEST_FINISHED && request in sent) finished += request
        }
        queue().addRequestEventListener(listener)
        action()
        until { finished.size == sent.size }
        queue().removeRequestEventListener(listener)
        return sent.size
    }

    /** Opens the activity that [from] started last, as Android does. */
    fun next(from: Activity): Activity = open(shadowOf(from).nextStartedActivity)

    /** The intent of the activity that [from] started last, checked to name [type]. */
    fun started(from: Activity, type: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    fun clock(millis: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, the clock going on by [step] ms each time, until the answers have made [done] true. */
    fun until(step: Long = 0, done: () -> Boolean) {
        repeat(1000) {
            clock(step)
            if (done()) return
            Thread.sleep(10)
        }
        fail("no answer in time")
    }

    /** MainActivity as a registered user reaches it: a saved token, then the launcher. */
    fun openMain(name: String = "Amina Zahra"): MainActivity {
        signIn(name)
        return launchToMain()
    }

    /** MainActivity as the launcher reaches it, with the token that is saved now. */
    fun launchToMain(): MainActivity {
        val launch = open(launcher())
        clock(1000)
        return open(started(launch, MainActivity::class.java)) as MainActivity
    }

    /** A key, pressed and released, as a remote sends it. */
    fun key(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun back(activity: Activity) {
        key(activity, KeyEvent.KEYCODE_BACK)
        clock(0)
    }

    /** The row at [position] of a list, once the server's items have reached it. */
    fun row(list: RecyclerView, position: Int): View {
        until { list.adapter!!.itemCount > position }
        list.scrollToPosition(position)
        until(16) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The titles of a list, once the server's items have reached it. */
    fun titles(list: RecyclerView) = (0 until row(list, 0).let { list.adapter!!.itemCount }).map {
        row(list, it).findViewById<TextView>(R.id.id_title_text_view).text.toString()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun saveToken(token: String) = app.getSharedPreferences("Preferences", 0).edit().putString("Token", token).commit()

    /** A registered account of the stand-in, whose token the app has saved. */
    fun signIn(name: String) {
        val token = "token-" + name.filter { it.isLetter() }
        server.tokens[token] = ContentServer.Account(name, "", "")
        saveToken(token)
    }
}
