/*
 * Shows live channels in a six-column grid filled from a POST request, and opens a detail screen
 * for the tapped channel. onCreateView inflates the layout and hands it to setViews, which reads
 * the stored token, binds the adapter to channelsArray and starts getChannels. The Volley response
 * is parsed by channelsSuccess, which fills that same list, refreshes the adapter and hides the
 * progress bar. channelsSuccess relies on setViews having run first, since the adapter and
 * progress bar are lateinit.
 */
package com.garsara.nouralhoda.Main

import android.annotation.SuppressLint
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
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Adapters.ChannelsAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.DataClasses.ChannelClass
import com.garsara.nouralhoda.R
import com.garsara.nouralhoda.SingleActivities.SingleChannelActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChannelsFragment : Fragment() {
    companion object {
        fun newInstance(): ChannelsFragment {
            return ChannelsFragment()
        }
    }

    lateinit var channelsAdapter: ChannelsAdapter
    lateinit var progressBar: ProgressBar
    /**
     * The adapter holds this same list instance, so rows added here show up after
     * notifyDataSetChanged without building a new adapter.
     */
    val channelsArray = ArrayList<ChannelClass>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_channels, container, false)
        setViews(view)
        return view
    }

    @SuppressLint("WrongConstant")
    fun setViews(v: View) {
        // context!! throws if the fragment has no context; the token is read once here and baked
        // into every click's add-comment path.
        val settings = context!!.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = settings.getString("Token", "")
        val channelsRecyclerView = v.findViewById<RecyclerView>(R.id.id_recycler_view)
        progressBar = v.findViewById(R.id.id_progress_bar)
        // The list outlives the view, so a recreated view starts it again empty.
        channelsArray.clear()
        // The adapter reports the position of the clicked channel
        channelsAdapter = ChannelsAdapter(channelsArray, { index: Int ->
            val cc = channelsArray[index]
            // The paths are query fragments built from the channel id, e.g. id "7" gives
            // "get_comments&target=7".
            val intent = Intent(context, SingleChannelActivity::class.java)
            intent.putExtra("Type", "Channel")
            intent.putExtra("Title", cc.title)
            intent.putExtra("Poster", cc.posterURL)
            intent.putExtra("ChannelPath", cc.path)
            intent.putExtra("CommentsPath", "get_comments&target=" + cc.id)
            intent.putExtra("AddCommentsPath", "add_comment&token=" + token + "&target=" + cc.id)
            intent.putExtra("SimilarPath", "get_live_streaming_urls")
            startActivity(intent)
        })
        // Six spans laid out vertically; the SuppressLint covers passing LinearLayoutManager's
        // orientation constant to the grid manager.
        channelsRecyclerView.layoutManager = GridLayoutManager(context, 6, LinearLayoutManager.VERTICAL, false)
        channelsRecyclerView.adapter = channelsAdapter
        getChannels()
    }

    fun getChannels() {
        // The endpoint name is appended straight to the base URL from Constants.
        val url = Constants.url + "get_live_streaming_urls"
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    try {
                        channelsSuccess(response)
                    } catch (e: JSONException) {
                        // If the fragment has lost its context by the time the response arrives,
                        // the toast is skipped.
                        Toast.makeText(context ?: return@Listener, e.toString(), Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error -> Toast.makeText(context ?: return@ErrorListener, error.toString(), Toast.LENGTH_LONG).show() }
        ) {
        }

        // The request is queued on the shared Singleton queue; the response runs later, after
        // setViews has returned.
        Singleton.getInstance(context!!).addToRequestQueue(stringRequest)
    }

    @Throws(JSONException::class)
    fun channelsSuccess(response: String) {
        val jsonArray = JSONArray(response)
        for ( i in 0 until jsonArray.length() ) {
            val jsonObject = jsonArray.get(i) as JSONObject
            // A missing key makes getString throw JSONException, so the listener shows a toast;
            // rows parsed before it stay in the list, but the adapter is not refreshed and the
            // progress bar stays visible.
            val id = jsonObject.getString("id")
            val arTitle = jsonObject.getString("title")
            val path = jsonObject.getString("path")
            val image = jsonObject.getString("image")
            val poster = jsonObject.getString("poster")
            val channelClass = ChannelClass(id, arTitle, path, image, poster)

            // Rows are appended to a list the fragment owns and that outlives its view; setViews
            // clears it before the request.
            channelsArray.add(channelClass)
        }
        // The adapter is refreshed once after the whole array is parsed, not once per row.
        channelsAdapter.notifyDataSetChanged()
        progressBar.visibility = View.GONE
    }
}
