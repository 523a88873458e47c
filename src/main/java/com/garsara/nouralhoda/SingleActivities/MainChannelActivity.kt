/*
 * Plays a live video channel, lets the user switch to other streams picked from a grid, and shows
 * and posts comments for whichever item is chosen. onCreate sets up the views, then requests the
 * channel's stream and the list of other streams. Choosing a stream rewrites commentsPath and
 * addCommentPath, which every later comment fetch and post reads. A CountDownTimer keeps
 * refetching comments. A popup fragment is shown and hidden through callbacks stored in Constants,
 * and isOpen lets the back key close it before leaving.
 */
package com.garsara.nouralhoda.SingleActivities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Adapters.CommentsAdapter
import com.garsara.nouralhoda.Adapters.SimilarAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.DataClasses.CommentClass
import com.garsara.nouralhoda.DataClasses.SimilarClass
import com.garsara.nouralhoda.Main.PopupFragment
import com.garsara.nouralhoda.R
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_single_channel.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainChannelActivity : AppCompatActivity() {
    val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * One popup instance is added once in setViews and afterwards only shown or hidden, never
     * added again.
     */
    val popupFragment = PopupFragment.newInstance()
    /**
     * True while popupFragment is shown; set by the Constants callbacks and cleared by the back
     * key.
     */
    var isOpen = false

    /**
     * These lists are handed to their adapters once and only cleared or appended to, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    val commentsArray = ArrayList<CommentClass>()
    val similarArray = ArrayList<SimilarClass>()
    lateinit var commentsAdapter: CommentsAdapter
    lateinit var similarAdapter: SimilarAdapter

    /**
     * Query suffixes appended to Constants.url; they target "nah" until a grid item is chosen,
     * then that item's id.
     */
    lateinit var commentsPath: String
    lateinit var addCommentPath: String

    lateinit var timer: CountDownTimer

    /**
     * Tracks playback only as this class sets it; the play/pause key reads it to choose between
     * pause and start.
     */
    var isPlaying = true

    /**
     * setViews must run before the requests, because their callbacks use the adapters, paths and
     * views it sets up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_channel)
        setViews()

        getChannel()
        getSimilar()
    }

    /**
     * Registering the popup callbacks here rather than in onCreate points the shared Constants
     * hooks back at this activity each time it returns to the front.
     */
    override fun onResume() {
        super.onResume()

        id_video_view.start()
        isPlaying = true

        setPopupFragment()
    }

    override fun onDestroy() {
        // setViews always assigns the timer, so cancelling it here stops the comment polling when
        // the activity is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Returns false for every key, so no key is reported as consumed. For example, with isPlaying
     * true, play/pause pauses the video and flips isPlaying to false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (isOpen) {
                    isOpen = false
                    fragmentManager.beginTransaction().hide(popupFragment).commit()
                } else {
                    finish()
                }
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (isPlaying)
                    id_video_view.pause()
                else
                    id_video_view.start()

                isPlaying = !isPlaying
            }
        }
        return false
    }

    /**
     * The popup is added and hidden in one transaction, so it sits in its container unseen until
     * showFragment runs.
     */
    fun setViews() {
        fragmentManager.beginTransaction().add(R.id.id_popup_container, popupFragment).hide(popupFragment).commit()

        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // The token is read once here and embedded in every add-comment path, including the ones
        // built later when an item is chosen.
        val token = sharedPreferences.getString("Token", "")

        commentsPath = "get_comments&target=nah"
        addCommentPath = "add_comment&token=$token&target=nah"

        id_title_text_view.text = getString(R.string.nour_al_hoda_channel)

        // Only the comment field uses the layout backgrounds; the other three focusable views use
        // the plain ones.
        setFocus(id_back, false)

        setFocus(id_video_layout, false)

        setFocus(id_comment_edit_text, true)

        setFocus(id_send, false)

        commentsAdapter = CommentsAdapter(commentsArray)
        id_comments_recycler_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        id_comments_recycler_view.adapter = commentsAdapter

        // Runs with the tapped position. The paths are rewritten before getComments, so the new
        // request and its staleness check both use the new target. The poster covers the video
        // until setVideo's prepared listener hides it.
        similarAdapter = SimilarAdapter(similarArray) { i: Int ->
            val similarClass = similarArray[i]

            id_title_text_view.text = similarClass.title

            commentsPath = "get_comments&target=${similarClass.id}"
            addCommentPath = "add_comment&token=$token&target=${similarClass.id}"

            id_video_image_view.visibility = View.VISIBLE
            Picasso.get().load(similarClass.posterURL).into(id_video_image_view)

            commentsArray.clear()
            commentsAdapter.notifyDataSetChanged()

            id_comments_progress_bar.visibility = View.VISIBLE

            getComments()

            setVideo(similarClass.path)
        }
        // A three-column grid of the other streams.
        id_similar_recycler_view.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        id_similar_recycler_view.adapter = similarAdapter

        id_back.setOnClickListener { finish() }

        id_send.setOnClickListener {
            if (id_comment_edit_text.text.toString().isNotEmpty()) {
                // Hiding the button while the request runs stops a second tap sending the same
                // comment; the request's end restores it.
                id_send.visibility = View.GONE
                id_send_progress_bar.visibility = View.VISIBLE

                sendComment()
            }
        }

        // Refreshes the comments every ten seconds
        timer = object : CountDownTimer(36000000, 10000) {
            override fun onTick(millisUntilFinished: Long) {
                getComments()
            }

            override fun onFinish() {

            }
        }
        // CountDownTimer(36000000, 10000) ends after 36,000,000 ms, ten hours, so at most 3600
        // refreshes run; onFinish is empty, so refreshing stops after that, or when the activity is
        // destroyed.
        timer.start()
    }

    /**
     * commitAllowingStateLoss lets these callbacks run even after the activity's state has been
     * saved, where a plain commit would throw.
     */
    fun setPopupFragment() {
        Constants.fragment = popupFragment
        Constants.showFragment = {
            isOpen = true

            fragmentManager.beginTransaction().show(popupFragment).commitAllowingStateLoss()
        }
        Constants.hideFragment = {
            isOpen = false

            fragmentManager.beginTransaction().hide(popupFragment).commitAllowingStateLoss()
        }
    }

    /**
     * The lambda's view parameter shadows the argument. With background true, focus swaps between
     * the layout drawables, for example view_drawable_layout_focused on gaining focus; otherwise
     * it swaps between the plain drawables.
     */
    fun setFocus(view: View, background: Boolean) {
        view.setOnFocusChangeListener { view, hasFocus ->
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

    /**
     * POSTs to Constants.url plus "get_nour_al_hode_url". A malformed reply and a network error
     * both end as a toast, and the video stays unset.
     */
    fun getChannel() {
        val url = "${Constants.url}get_nour_al_hode_url"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener {

                try {
                    channelSuccess(it)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {

                Toast.makeText(this, it.toString(), Toast.LENGTH_LONG).show()
            }) {

        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Expects an object with an "error" array and a "data" array. If "error" has entries, only the
     * first message is shown. If "data" is empty, nothing changes. Otherwise only the first
     * entry's path and poster are used.
     */
    fun channelSuccess(response: String) {
        val jsonObject = JSONObject(response)

        val errorArray = jsonObject.getJSONArray("error")
        if (errorArray.length() > 0) {
            val errorObject = errorArray.get(0) as JSONObject
            val errorMessage = errorObject.getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            val dataArray = jsonObject.getJSONArray("data")

            if (dataArray.length() > 0) {
                val dataObject = dataArray.get(0) as JSONObject
                val path = dataObject.getString("path")
                val poster = dataObject.getString("poster")

                setVideo(path)

                Picasso.get().load(poster).into(id_video_image_view)
            }
        }
    }

    /**
     * Playback starts at once. Each call replaces both listeners, so a tap on the video layout
     * opens full screen with the most recently set url, after pausing here.
     */
    fun setVideo(url: String) {
        id_video_view.setVideoURI(Uri.parse(url))
        id_video_view.start()
        isPlaying = true

        id_video_view.setOnPreparedListener {
            id_video_image_view.visibility = View.GONE
        }

        id_video_layout.setOnClickListener {
            id_video_view.pause()

            val intent = Intent(this, FullScreenActivity::class.java)
            intent.putExtra("Type", "Main")
            intent.putExtra("Path", url)
            startActivity(intent)
        }
    }

    /**
     * The path is captured when the request is made, so the response can be compared with whatever
     * commentsPath is when it arrives.
     */
    fun getComments() {
        val path = commentsPath
        val url = "${Constants.url}$commentsPath"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener {

                try {
                    // An answer for an item that is no longer chosen is dropped.
                    if (path == commentsPath)
                        commentsSuccess(it)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {

                Toast.makeText(this, it.toString(), Toast.LENGTH_LONG).show()
            }) {

        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * On success the list is rebuilt from scratch, so each poll replaces the comments rather than
     * adding to them. On an error reply the old comments stay. In both cases the adapter is
     * notified and the spinner is hidden.
     */
    fun commentsSuccess(response: String) {
        val jsonObject = JSONObject(response)

        val errorArray = jsonObject.getJSONArray("error")
        if (errorArray.length() > 0) {
            val errorObject = errorArray.get(0) as JSONObject
            val errorMessage = errorObject.getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            commentsArray.clear()

            val dataArray = jsonObject.getJSONArray("data")
            val commentStatus = jsonObject.getString("comment_status")

            // For an empty array the range 0..-1 is empty, so no comments are added.
            for (i in 0..(dataArray.length() - 1)) {
                val dataObject = dataArray.get(i) as JSONObject
                val fullname = dataObject.getString("fullname")
                val comment = dataObject.getString("txt")

                val commentClass = CommentClass(fullname, comment)
                commentsArray.add(commentClass)
            }

            // Only the exact string "1" shows the comment section; any other value hides it.
            if (commentStatus == "1") {
                id_comments_layout.visibility = View.VISIBLE
            } else {
                id_comments_layout.visibility = View.GONE
            }
        }

        commentsAdapter.notifyDataSetChanged()

        id_comments_progress_bar.visibility = View.GONE
    }

    /**
     * This reply is parsed as a bare JSON array, with no "error" wrapper to check.
     */
    fun getSimilar() {
        val url = "${Constants.url}get_live_streaming_urls"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener {

                try {
                    similarSuccess(it)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {

                Toast.makeText(this, it.toString(), Toast.LENGTH_LONG).show()
            }) {

        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Appends without clearing, which matches its single call from onCreate. For example, a reply
     * of three objects adds three cells to the grid.
     */
    fun similarSuccess(response: String) {
        val jsonArray = JSONArray(response)

        for (i in 0..(jsonArray.length() - 1)) {
            val jsonObject = jsonArray.get(i) as JSONObject
            val id = jsonObject.getString("id")
            val title = jsonObject.getString("title")
            val path = jsonObject.getString("path")
            val image = jsonObject.getString("image")
            val poster = jsonObject.getString("poster")

            val similarClass = SimilarClass(id, title, path, image, poster)
            similarArray.add(similarClass)
        }

        similarAdapter.notifyDataSetChanged()

        id_similar_progress_bar.visibility = View.GONE
    }

    fun sendComment() {
        // The text is passed through Uri.encode so spaces and symbols survive in the query string;
        // it is sent with the current addCommentPath target and token.
        val url = "${Constants.url + addCommentPath}&comment=${Uri.encode(id_comment_edit_text.text.toString())}"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener {

                try {
                    // The send button is restored on every path: here on a parse failure, below on
                    // a network error, and in sendSuccess otherwise.
                    sendSuccess(it)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    id_send.visibility = View.VISIBLE
                    id_send_progress_bar.visibility = View.GONE
                }
            },
            Response.ErrorListener {

                Toast.makeText(this, it.toString(), Toast.LENGTH_LONG).show()
                id_send.visibility = View.VISIBLE
                id_send_progress_bar.visibility = View.GONE
            }) {

        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Only a reply with an empty "error" array clears the text and reloads the comments; an error
     * keeps the typed comment so it can be sent again.
     */
    fun sendSuccess(response: String) {
        val jsonObject = JSONObject(response)

        val errorArray = jsonObject.getJSONArray("error")
        if (errorArray.length() > 0) {
            val errorObject = errorArray.get(0) as JSONObject
            val errorMessage = errorObject.getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            reloadComments()
        }

        id_send.visibility = View.VISIBLE
        id_send_progress_bar.visibility = View.GONE
    }

    /**
     * Clearing the list and showing the spinner before fetching leaves the comment view empty
     * until the new list arrives.
     */
    fun reloadComments() {

        id_comment_edit_text.setText("")

        commentsArray.clear()
        commentsAdapter.notifyDataSetChanged()

        id_comments_progress_bar.visibility = View.VISIBLE

        getComments()
    }
}
