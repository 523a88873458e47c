/*
 * Shows a horizontal row of categories above a six-column grid of radio channels, and opens a
 * channel screen for the tapped channel. setViews reads the saved token, resets both lists,
 * attaches both adapters and starts getCategories. categoriesSuccess puts an "All" entry first,
 * requests every channel and fills the row. Tapping a category moves the selection flag, empties
 * the grid, shows the progress bar and calls getRadios with that category's id. getRadios cancels
 * the previous channel request before queueing the new one. radiosSuccess appends the parsed
 * channels and hides the progress bar, and errors appear as toasts.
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

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Adapters.CategoriesAdapter
import com.garsara.nouralhoda.Adapters.ChannelsAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.DataClasses.CategoryClass
import com.garsara.nouralhoda.DataClasses.ChannelClass
import com.garsara.nouralhoda.R
import com.garsara.nouralhoda.SingleActivities.SingleChannelActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RadioFragment : Fragment() {

	//#################################### Variables ################################

	val categoriesArray                         = ArrayList<CategoryClass>()
	val radiosArray                             = ArrayList<ChannelClass>()
	/**
	 * Assigned in setViews before any request is sent, so the callbacks can rely on all three.
	 */
	lateinit var categoriesAdapter              : CategoriesAdapter
	lateinit var radiosAdapter                  : ChannelsAdapter
	lateinit var progressBar                    : ProgressBar
	/**
	 * Index of the selected category. It starts at 0 to match the "All" entry that
	 * categoriesSuccess inserts first with isSelected = true.
	 */
	var lastCategory                            = 0
	/**
	 * The channels request in flight. Choosing another category cancels it, so only the chosen
	 * category's answer fills the grid.
	 */
	var lastRadiosRequest                       : StringRequest? = null

	//#################################### Starting Points ##########################

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val root = inflater.inflate(R.layout.fragment_radio, container, false)
		setViews(root)
		return root
	}

	//#################################### Functions ################################

	fun setViews(root : View) {
		// onCreateView runs while the fragment is attached, so context is present here. Calling
		// this at any other time could throw.
		val context = context!!

		val sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
		// Read once per view. A token saved later only reaches the comment paths after the view is
		// recreated.
		val token = sharedPreferences.getString("Token", "")

		val idCategoriesRecyclerView = root.findViewById<RecyclerView>(R.id.id_categories_recycler_view)
		val idRecyclerView = root.findViewById<RecyclerView>(R.id.id_radios_recycler_view)
		progressBar = root.findViewById(R.id.id_progress_bar)
		// The lists outlive the view, so a recreated view starts them again empty, with "All"
		// selected.
		categoriesArray.clear()
		radiosArray.clear()
		lastCategory = 0

		// The old flag is cleared before the new one is set. Example: lastCategory is 0 and the
		// user taps 3, so item 0 becomes false, item 3 becomes true, both redraw and lastCategory
		// becomes 3. Tapping the same item leaves it selected and reloads its channels.
		categoriesAdapter = CategoriesAdapter(categoriesArray, context) { position ->

			categoriesArray[lastCategory].isSelected = false
			categoriesArray[position].isSelected = true
			categoriesAdapter.notifyItemChanged(lastCategory)
			categoriesAdapter.notifyItemChanged(position)
			lastCategory = position

			// Emptying the grid first keeps the previous category's channels from mixing with the
			// new ones, since radiosSuccess only appends.
			radiosArray.clear()
			radiosAdapter.notifyDataSetChanged()
			progressBar.visibility = View.VISIBLE
			// The "All" entry carries the same id that categoriesSuccess uses for its first,
			// unfiltered load.
			getRadios(categoriesArray[position].id)
		}
		idCategoriesRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
		idCategoriesRecyclerView.adapter = categoriesAdapter

		radiosAdapter = ChannelsAdapter(radiosArray) { position ->
			val radioClass = radiosArray[position]
			val intent = Intent(this@RadioFragment.context, SingleChannelActivity::class.java)
			intent.putExtra("Type", "Radio")
			intent.putExtra("Title", radioClass.title)
			intent.putExtra("Poster", radioClass.imageURL)
			intent.putExtra("ChannelPath", radioClass.path)
			// Built from the channel id. For id "7" this gives "get_comments&target=7".
			intent.putExtra("CommentsPath", "get_comments&target=" + radioClass.id)
			// The token read in setViews is placed directly into this path.
			intent.putExtra("AddCommentsPath", "add_comment&token=$token&target=" + radioClass.id)
			intent.putExtra("SimilarPath", "get_audios_urls")
			startActivity(intent)
		}

		// Six equal columns per row, scrolling vertically.
		idRecyclerView.layoutManager = GridLayoutManager(context , 6, RecyclerView.VERTICAL, false)
		idRecyclerView.adapter = radiosAdapter

		getCategories()
	}

	//#################################### API ##########################################

	fun getCategories(){
		val url = Constants.url + "get_any_cats&type=2"

		val categoriesRequest = object : StringRequest(
				Request.Method.POST,
				url,
				Response.Listener {
					try{ categoriesSuccess(it) }
					catch (e : JSONException){ Toast.makeText(context ?: return@Listener, "$e", Toast.LENGTH_LONG).show() }
				},
				Response.ErrorListener {
					Toast.makeText(context ?: return@ErrorListener, "$it", Toast.LENGTH_LONG).show()
				}) {}

		Singleton.getInstance(context!!).addToRequestQueue(categoriesRequest)
	}

	@Throws(JSONException::class)
	fun categoriesSuccess(response : String){
		// This local array shadows the field, so the code writes to the list through
		// this.categoriesArray.
		val categoriesArray = JSONArray(response)

		// Placed at index 0 and selected, which matches lastCategory starting at 0.
		this.categoriesArray.add(CategoryClass("", "All", true))

		// Sent before parsing. If a later entry fails to parse, the unfiltered channel load is
		// already queued.
		getRadios("")

		for (i : Int in 0 until categoriesArray.length()) {
			val jsonObject = categoriesArray.get(i) as JSONObject
			val id = jsonObject.getString("id")
			val title = jsonObject.getString("title")

			// Every server category starts unselected, and its index in the list is its position
			// in the row.
			this.categoriesArray.add(CategoryClass(id, title, false))
		}
		categoriesAdapter.notifyDataSetChanged()
	} //categoriesSuccess

	/**
	 * Builds the channels request for one category and makes it the only one in flight.
	 */
	fun getRadios(categoryID : String){
		val url = Constants.url + "get_audios_urls&category=$categoryID"

		val radiosRequest = object : StringRequest(
				Request.Method.POST,
				url,
				Response.Listener {
					try{ radiosSuccess(it) }
					catch (e : JSONException){ Toast.makeText(context ?: return@Listener, "$e", Toast.LENGTH_LONG).show() }
				},
				Response.ErrorListener {
					Toast.makeText(context ?: return@ErrorListener, "$it", Toast.LENGTH_LONG).show()
				}) {}

		// Volley does not deliver a reply for a cancelled request, so a slow earlier category
		// cannot fill the grid after a newer one.
		lastRadiosRequest?.cancel()
		lastRadiosRequest = radiosRequest
		// A categories answer that comes after the fragment has left its activity sends nothing.
		Singleton.getInstance(context ?: return).addToRequestQueue(radiosRequest)
	}

	@Throws(JSONException::class)
	fun radiosSuccess(response : String){
		// The reply is a bare JSON array, not wrapped in an object.
		val jsonArray = JSONArray(response)

		for (i : Int in 0 until jsonArray.length()) {
			val jsonObject = jsonArray.get(i) as JSONObject

			val id = jsonObject.getString("id")
			val title = jsonObject.getString("title")
			val path = jsonObject.getString("path")
			val poster = jsonObject.getString("poster")

			radiosArray.add(ChannelClass(id, title, path, poster, ""))
		}
		radiosAdapter.notifyDataSetChanged()
		// Hidden after every successful reply, including one with no channels.
		progressBar.visibility = View.GONE
	} //radiosSuccess

	//#################################### Companion Object ################################

	companion object {

		fun newInstance() = RadioFragment()
	}
}
