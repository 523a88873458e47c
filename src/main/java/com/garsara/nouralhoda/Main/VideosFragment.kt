/*
 * A screen that shows a horizontal row of video categories above a six-column grid of videos, both
 * fetched as JSON by POST through the shared request queue. Building the view clears both lists
 * and asks for categories. When that answer arrives, a selected "All" entry is put first and the
 * videos for it are requested. Tapping a category moves the selection, empties the grid, shows the
 * progress bar and requests that category's videos. Tapping a video opens SingleChannelActivity
 * with its details and comment paths.
 */
package com.garsara.nouralhoda.Main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.R
import com.garsara.nouralhoda.Adapters.CategoriesAdapter
import com.garsara.nouralhoda.Adapters.ChannelsAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.DataClasses.CategoryClass
import com.garsara.nouralhoda.DataClasses.ChannelClass
import com.garsara.nouralhoda.SingleActivities.SingleChannelActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VideosFragment : Fragment() {

    /**
     * Both lists are filled by the success handlers. The click handlers read them by adapter
     * position, so each index in a list matches the row it backs.
     */
    val categoriesArray = ArrayList<CategoryClass>()
    val videosArray = ArrayList<ChannelClass>()

    lateinit var videosAdapter: ChannelsAdapter
    lateinit var categoriesAdapter: CategoriesAdapter
    lateinit var progressBar: ProgressBar

    /**
     * Index in categoriesArray of the selected entry. Index 0 is the "All" entry that
     * categoriesSuccess always adds first.
     */
    var lastCategory = 0

    /**
     * The videos request in flight. Choosing another category cancels it, so only the chosen
     * category's answer fills the grid.
     */
    var lastVideosRequest: StringRequest? = null

    companion object {
        fun newInstance() = VideosFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_videos, container, false)
        setViews(view)
        return view
    }

    fun setViews(view: View) {

        // With no saved token, the default "" is still placed in AddCommentsPath, giving
        // "token=&target=...".
        val sharedPreferences = context!!.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("Token", "")

        val categoriesRecyclerView = view.findViewById<RecyclerView>(R.id.id_categories_recycler_view)
        val videosRecyclerView = view.findViewById<RecyclerView>(R.id.id_videos_recycler_view)
        progressBar = view.findViewById(R.id.id_progress_bar)
        // The lists outlive the view, so a recreated view starts them again empty, with "All"
        // selected.
        categoriesArray.clear()
        videosArray.clear()
        lastCategory = 0

        categoriesAdapter = CategoriesAdapter(categoriesArray, context!!) { position: Int ->

            categoriesArray[lastCategory].isSelected = false
            categoriesArray[position].isSelected = true

            categoriesAdapter.notifyItemChanged(lastCategory)
            categoriesAdapter.notifyItemChanged(position)

            lastCategory = position

            // videosSuccess appends to the list and never clears it. Clearing here keeps the old
            // category's videos from mixing with the new ones.
            videosArray.clear()
            videosAdapter.notifyDataSetChanged()
            progressBar.visibility = View.VISIBLE

            getVideos(categoriesArray[position].id)
        }
        categoriesRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecyclerView.adapter = categoriesAdapter

        videosAdapter = ChannelsAdapter(videosArray) { position: Int ->
            val channelClass = videosArray[position]
            val intent = Intent(context, SingleChannelActivity::class.java)
            intent.putExtra("Type", "Video")
            intent.putExtra("Title", channelClass.title)
            intent.putExtra("Poster", channelClass.imageURL)
            intent.putExtra("ChannelPath", channelClass.path)
            // These are query fragments in the same "action&param=value" form used with
            // Constants.url here.
            intent.putExtra("CommentsPath", "get_comments&target=${channelClass.id}")
            intent.putExtra("AddCommentsPath", "add_comment&token=$token&target=${channelClass.id}")
            intent.putExtra("SimilarPath", "get_videos_urls")
            startActivity(intent)
        }
        // The grid always has six columns, whatever the screen width.
        videosRecyclerView.layoutManager = GridLayoutManager(context, 6, RecyclerView.VERTICAL, false)
        videosRecyclerView.adapter = videosAdapter

        getCategories()
    }

    fun getCategories() {
        val url = Constants.url + "get_any_cats&type=1"

        val request = object : StringRequest(Method.POST, url, Response.Listener { response: String ->
            try {
                categoriesSuccess(response)
            } catch (e: JSONException) {
                // If the fragment has lost its context before the answer arrives, the Toast is
                // skipped instead of failing.
                Toast.makeText(context ?: return@Listener, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error: VolleyError ->
            Toast.makeText(context ?: return@ErrorListener, error.toString(), Toast.LENGTH_LONG).show()
        }) {}
        // The `!!` throws if there is no context. Here it runs from setViews while the view is
        // being built, when a context exists.
        Singleton.getInstance(context!!).addToRequestQueue(request)
    }

    // The list always starts with an "All" entry, which loads videos of every category
    @Throws(JSONException::class)
    fun categoriesSuccess(response: String) {
        val array = JSONArray(response)

        // This entry has an empty id, so getVideos("") sends "category=" with no value. The first
        // videos request goes out before the categories are parsed.
        categoriesArray.add(CategoryClass("", "All", true))
        getVideos("")

        for (i in 0 until array.length()) {
            val categoryObject = array[i] as JSONObject

            val id = categoryObject.getString("id")
            val title = categoryObject.getString("title")

            // A missing "id" or "title" throws before notifyDataSetChanged is reached. The rows
            // added so far are then not redrawn, although the "All" request has already been sent.
            categoriesArray.add(CategoryClass(id, title, false))
        }
        categoriesAdapter.notifyDataSetChanged()
    }

    fun getVideos(categoryID: String) {
        val url = Constants.url + "get_videos_urls&category=$categoryID"

        val request = object : StringRequest(Method.POST, url, Response.Listener { response: String ->
            try {
                videosSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(context ?: return@Listener, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error: VolleyError ->
            Toast.makeText(context ?: return@ErrorListener, error.toString(), Toast.LENGTH_LONG).show()
        }) {}
        // The older request is cancelled before the new one is stored. This way only the latest
        // request can reach videosSuccess.
        lastVideosRequest?.cancel()
        lastVideosRequest = request
        // A categories answer that comes after the fragment has left its activity sends nothing.
        Singleton.getInstance(context ?: return).addToRequestQueue(request)
    }

    @Throws(JSONException::class)
    fun videosSuccess(response: String) {
        val array = JSONArray(response)

        for (i in 0 until array.length()) {
            val videoObject = array[i] as JSONObject

            val id = videoObject.getString("id")
            val title = videoObject.getString("title")
            val path = videoObject.getString("path")
            val poster = videoObject.getString("poster")

            // The fifth field of ChannelClass is always passed as an empty string.
            videosArray.add(ChannelClass(id, title, path, poster, ""))
        }
        videosAdapter.notifyDataSetChanged()
        // The progress bar is hidden only here. After a network error or a JSONException, it stays
        // visible until a later request succeeds.
        progressBar.visibility = View.GONE
    }
}
