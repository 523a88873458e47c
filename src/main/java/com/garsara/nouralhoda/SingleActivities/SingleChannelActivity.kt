/*
 * Plays a channel stream in a VideoView and shows the channel's comments and a grid of similar
 * items, all configured from intent extras. onCreate wires the views through setViews, which also
 * starts a CountDownTimer that polls comments every 10 seconds, and then fetches similar items
 * once. Picking a similar item swaps the title, poster, comment paths and stream in place, without
 * starting a new activity. Tapping the video opens FullScreenActivity for a result that returns a
 * playback position. A popup fragment is added hidden, and it is shown or hidden through lambdas
 * stored in Constants, with isOpen tracking its state for the back key.
 */
package com.garsara.nouralhoda.SingleActivities

import android.app.Activity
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
import java.net.URLEncoder

class SingleChannelActivity : AppCompatActivity() {

    val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * Mirrors whether popupFragment is visible. The Constants lambdas and the back key update it,
     * and onKeyDown reads it to choose between hiding the popup and finishing.
     */
    var isOpen: Boolean = false
    /**
     * One instance is added once in setViews and is only shown or hidden afterwards.
     */
    val popupFragment: PopupFragment = PopupFragment.newInstance()

    /**
     * The value "Radio" keeps the poster over the player, and "Video" or "Radio" sends the
     * playback position to the full-screen screen.
     */
    lateinit var type: String
    lateinit var commentsAdapter: CommentsAdapter
    val commentsArray = ArrayList<CommentClass>()
    val similarArray = ArrayList<SimilarClass>()
    lateinit var similarAdapter: SimilarAdapter
    lateinit var channelPath: String
    /**
     * These paths are relative and get appended to Constants.url. Choosing a similar item rewrites
     * commentsPath and addCommentPath, while channelPath is used only for the first setVideo.
     */
    lateinit var commentsPath: String
    lateinit var addCommentPath: String
    lateinit var posterURL: String
    lateinit var similarPath: String
    /**
     * Links the startActivityForResult call in setVideo to the check in onActivityResult.
     */
    var REQUEST_CODE = 100
    /**
     * Tracked by hand, not read from the view. The play/pause key uses it to decide which way to
     * toggle.
     */
    var isPlaying = true
    /**
     * Assigned and started in setViews. onDestroy cancels it, so setViews must have run first.
     */
    lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_channel)

        setViews()
        // Must come after setViews, because getSimilar needs similarPath and similarSuccess needs
        // similarAdapter.
        getSimilar()
    }

    override fun onResume() {
        super.onResume()

        // Playback restarts on every resume. setPopupFragment then points the Constants lambdas
        // back at this activity.
        id_video_view.start()
        isPlaying = true

        setPopupFragment()
    }

    override fun onDestroy() {
        // Stops the polling so that no getComments call fires after the activity is gone.
        timer.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing "Progress" extra gives 0, which seeks to the start. The !! requires
                // the result to carry an intent.
                val progress = data!!.getIntExtra("Progress", 0)

                id_video_view.seekTo(progress)
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // The toggle follows isPlaying. After onResume or setVideo it is true, so the
                // first press pauses.
                if (isPlaying)
                    id_video_view.pause()
                else
                    id_video_view.start()

                isPlaying = !isPlaying
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back first closes an open popup, and only a later back press finishes the
                // activity.
                if (isOpen) {
                    isOpen = false
                    fragmentManager.beginTransaction().hide(popupFragment).commit()
                } else
                    finish()
            }
        }
        return false
    }

    fun setViews() {
        // The popup is added once and hidden straight away, so later calls only toggle its
        // visibility.
        fragmentManager.beginTransaction()
                .add(R.id.id_popup_container, popupFragment)
                .hide(popupFragment)
                .commit()

        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Falls back to an empty string when no token is stored. It is used only to build
        // addCommentPath for similar items.
        val token = sharedPreferences.getString("Token", "")

        // Each extra is required, and a missing one throws at the !!.
        type = intent.getStringExtra("Type")!!
        val title = intent.getStringExtra("Title")!!
        posterURL = intent.getStringExtra("Poster")!!
        channelPath = intent.getStringExtra("ChannelPath")!!
        commentsPath = intent.getStringExtra("CommentsPath")!!
        addCommentPath = intent.getStringExtra("AddCommentsPath")!!
        similarPath = intent.getStringExtra("SimilarPath")!!

        id_title_text_view.text = title

        setVideo(channelPath)

        Picasso.get().load(posterURL).into(id_video_image_view)

        setFocus(id_back, false)
        setFocus(id_video_layout, false)
        setFocus(id_comment_edit_text, true)
        setFocus(id_send, false)

        commentsAdapter = CommentsAdapter(commentsArray)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        id_comments_recycler_view.layoutManager = layoutManager
        id_comments_recycler_view.adapter = commentsAdapter

        // Receives the tapped position and replaces the current item in place. For an item with id
        // 42, commentsPath becomes "get_comments&target=42".
        similarAdapter = SimilarAdapter(similarArray) { index ->
            val similarClass = similarArray[index]

            id_title_text_view.text = similarClass.title
            commentsPath = "get_comments&target=" + similarClass.id
            addCommentPath = "add_comment&token=" + token + "&target=" + similarClass.id

            id_video_image_view.visibility = View.VISIBLE

            posterURL = similarClass.posterURL
            Picasso.get().load(posterURL).into(id_video_image_view)

            // Old comments and the spinner are reset before the new load. getComments drops any
            // late answer for the previous path.
            commentsArray.clear()
            commentsAdapter.notifyDataSetChanged()
            id_comments_progress_bar.visibility = View.VISIBLE
            getComments()
            // Runs last, re-attaching the click listener with the new stream URL.
            setVideo(similarClass.path)
        }
        val gridLayoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)

        id_similar_recycler_view.layoutManager = gridLayoutManager
        id_similar_recycler_view.adapter = similarAdapter

        id_back.setOnClickListener {
            finish()
        }

        id_send.setOnClickListener {
            val comment = id_comment_edit_text.text.toString()

            // Only empty text is blocked, so text made only of spaces is still sent.
            if (comment.isNotEmpty()) {
                // Hiding the button blocks a second send until sendSuccess or an error path shows
                // it again.
                id_send.visibility = View.GONE
                id_send_progress_bar.visibility = View.VISIBLE

                sendComment()
            }
        }

        // Refresh the comments every 10 seconds
        timer = object : CountDownTimer(36000000, 10000) {
            /**
             * CountDownTimer fires its first onTick right after start(), so this also does the
             * first comments load. That is why onCreate never calls getComments() itself.
             * 36,000,000 ms at a 10,000 ms interval is 10 hours, or about 3,600 refreshes, after
             * which onFinish does nothing and polling stops. onDestroy stops it earlier.
             */
            override fun onTick(millisUntilFinished: Long) {
                getComments()
            }

            override fun onFinish() {

            }

        }.start()
    }

    /**
     * Other code can show or hide the popup through these Constants lambdas. Each onResume
     * overwrites them, so the last resumed activity owns them. commitAllowingStateLoss lets them
     * run after the state has been saved.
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
     * background true selects the layout drawables and false the plain ones, and each focus change
     * switches between the focused and unfocused drawable.
     */
    fun setFocus(view: View, background: Boolean) {
        view.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (background)
                if (hasFocus)
                    view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                else
                    view.setBackgroundResource(R.drawable.view_drawable_layout)
            else
                if (hasFocus)
                    view.setBackgroundResource(R.drawable.view_drawable_focused)
                else
                    view.setBackgroundResource(R.drawable.view_drawable)
        }
    }

    fun setVideo(url: String) {
        // Calling start right away is fine, because VideoView begins playback once the new URI is
        // prepared.
        id_video_view.setVideoURI(Uri.parse(url))
        id_video_view.start()
        isPlaying = true

        // For "Radio" the poster stays visible. For every other type it is hidden when the stream
        // is prepared.
        if (type != "Radio")
            id_video_view.setOnPreparedListener {
                id_video_image_view.visibility = View.GONE
            }

        // Re-set on every call so the lambda captures the current url rather than the first one.
        id_video_layout.setOnClickListener {
            id_video_view.pause()

            val intent = Intent(this, FullScreenActivity::class.java)

            // Only "Video" and "Radio" pass a position. Other types open full screen with no
            // "Progress" extra.
            if (type == "Video" || type == "Radio")
                intent.putExtra("Progress", id_video_view.currentPosition)
            intent.putExtra("Type", type)
            intent.putExtra("Poster", posterURL)
            intent.putExtra("Path", url)

            startActivityForResult(intent, REQUEST_CODE)
        }
    }

    fun getComments() {
        // Snapshot of the path at request time. If the user switches from item A to item B before
        // A's answer arrives, path no longer equals commentsPath and the answer is ignored.
        val path = commentsPath
        val url = Constants.url + commentsPath

        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                // An answer for an item that is no longer chosen is dropped.
                if (path == commentsPath)
                    commentsSuccess(response)

            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()

        }) {}
        // Requests go through the shared queue from Singleton, and the listeners run when the
        // response arrives.
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun commentsSuccess(response: String) {
        // Expects an object with an "error" array. On success it also holds a "data" array and
        // "comment_status".
        val mainObject = JSONObject(response)
        val errorArray = mainObject.getJSONArray("error")

        // Shows only the first error message and leaves the current comment list untouched.
        if (errorArray.length() > 0) {
            val errorObject = errorArray.get(0) as JSONObject
            val errorMessage = errorObject.getString("message")

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else {
            // The list is replaced on every poll instead of appended to, so repeated ticks never
            // duplicate comments.
            commentsArray.clear()

            val dataArray = mainObject.getJSONArray("data")
            val commentStatus = mainObject.getString("comment_status")

            for (i in 0 until dataArray.length()) {
                val dataObject = dataArray.get(i) as JSONObject
                val fullname = dataObject.getString("fullname")
                val txt = dataObject.getString("txt")
                val commentClass = CommentClass(fullname, txt)

                commentsArray.add(commentClass)
            }

            // Only the exact string "1" shows the comment area. Any other value hides it.
            if (commentStatus == "1")
                id_comments_layout.visibility = View.VISIBLE
            else
                id_comments_layout.visibility = View.GONE
        }

        // Runs for both branches, so the spinner also disappears after a server error.
        commentsAdapter.notifyDataSetChanged()
        id_comments_progress_bar.visibility = View.GONE
    }

    fun getSimilar() {
        val url = Constants.url + similarPath

        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                similarSuccess(response)

            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()

        }) {}
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun similarSuccess(response: String) {
        // Unlike the comments reply, this response is a bare JSON array.
        val dataArray = JSONArray(response)

        for (i in 0 until dataArray.length()) {
            val dataObject = dataArray.get(i) as JSONObject
            val id = dataObject.getString("id")
            val title = dataObject.getString("title")
            val path = dataObject.getString("path")
            val image = dataObject.getString("image")
            val poster = dataObject.getString("poster")
            val similarClass = SimilarClass(id, title, path, image, poster)

            // Appends without clearing first. This works because getSimilar runs only once, from
            // onCreate.
            similarArray.add(similarClass)
        }

        similarAdapter.notifyDataSetChanged()
        id_similar_progress_bar.visibility = View.GONE
    }

    fun sendComment() {
        // The text is URL-encoded as UTF-8 and added as a query parameter, so "hi there" becomes
        // "hi+there".
        val url = Constants.url + addCommentPath + "&comment=" +
                URLEncoder.encode(id_comment_edit_text.text.toString(), "UTF-8")

        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                sendSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                // Restores the send button so the user can retry after a parse failure.
                id_send.visibility = View.VISIBLE
                id_send_progress_bar.visibility = View.GONE
            }
        }, Response.ErrorListener { error ->
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            id_send.visibility = View.VISIBLE
            id_send_progress_bar.visibility = View.GONE

        }) {}
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun sendSuccess(response: String) {
        val mainObject = JSONObject(response)
        val errorArray = mainObject.getJSONArray("error")

        // On a server error the typed text stays in the field for a retry. Only success clears it,
        // through reloadComments.
        if (errorArray.length() > 0) {
            val errorObject = errorArray.get(0) as JSONObject
            val errorMessage = errorObject.getString("message")

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        } else
            reloadComments()

        // Both branches bring the send button back and hide its spinner.
        id_send.visibility = View.VISIBLE
        id_send_progress_bar.visibility = View.GONE
    }

    fun reloadComments() {
        // Clears the field and the list, then fetches at once rather than waiting for the next
        // timer tick, so the new comment shows quickly.
        id_comment_edit_text.setText("")

        commentsArray.clear()
        commentsAdapter.notifyDataSetChanged()
        id_comments_progress_bar.visibility = View.VISIBLE

        getComments()
    }
}
