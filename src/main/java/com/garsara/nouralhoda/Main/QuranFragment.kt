/*
 * Shows a six-column grid of titled entries fetched from a server and opens a detail screen for
 * the tapped one. onCreateView inflates the layout and passes it to setViews, which binds the
 * progress bar, empties the list, attaches the adapter and starts getQuran. getQuran queues a POST
 * through Singleton, and quranSuccess turns the reply's "data" array into QuranClass items,
 * appends them, redraws the grid and hides the progress bar. Parse and network errors become
 * toasts instead. The list and adapter are shared by the click handler and the parser, so setViews
 * must run before any reply arrives.
 */
package com.garsara.nouralhoda.Main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Adapters.QuranAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.DataClasses.QuranClass
import com.garsara.nouralhoda.R
import com.garsara.nouralhoda.SingleActivities.SingleQuranActivity

import org.json.JSONException
import org.json.JSONObject

class QuranFragment : Fragment() {

	//#################################### Variables ################################

	val quranArray                           = ArrayList<QuranClass>()
	/**
	 * Set in setViews. quranSuccess uses it, so it is only ready once the view has been built.
	 */
	lateinit var quranAdapter                : QuranAdapter
	lateinit var progressBar                 : ProgressBar

	//#################################### Starting Points ##########################

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val root = inflater.inflate(R.layout.fragment_quran, container, false)
		setViews(root)
		return root
	}

	//#################################### Functions ################################

	fun setViews(view : View) {
		val idRecyclerView = view.findViewById<RecyclerView>(R.id.id_recycler_view)
		progressBar = view.findViewById(R.id.id_progress_bar)
		// The list outlives the view, so a recreated view starts it again empty.
		quranArray.clear()

		// The adapter gets this same list object, so items that quranSuccess appends show up once
		// it is notified. The tap position indexes into that list.
		quranAdapter = QuranAdapter(quranArray) { position ->
			val singleQuran = quranArray[position]
			val intent = Intent(context, SingleQuranActivity::class.java)
			intent.putExtra("Title", singleQuran.title)
			intent.putExtra("Path", singleQuran.path)
			startActivity(intent)
		}

		// Six equal columns per row, scrolling vertically.
		idRecyclerView.layoutManager = GridLayoutManager(context , 6, RecyclerView.VERTICAL, false)
		idRecyclerView.adapter = quranAdapter

		getQuran()
	}

	//#################################### API ##########################################

	fun getQuran(){
		val url = Constants.quaranURL + "quran.api.php?language=english"

		val quranRequest = object : StringRequest(
				Request.Method.POST,
				url,
				Response.Listener {
					// If the fragment has left its activity, context is null and no toast is
					// shown.
					try{ quranSuccess(it) }
					catch (e : JSONException){ Toast.makeText(context ?: return@Listener, "$e", Toast.LENGTH_LONG).show() }
				},
				Response.ErrorListener {
					Toast.makeText(context ?: return@ErrorListener, "$it", Toast.LENGTH_LONG).show()
				}) {}

		// Only called from setViews during onCreateView, while the fragment is attached, so
		// context is not null here.
		Singleton.getInstance(context!!).addToRequestQueue(quranRequest)
	}

	@Throws(JSONException::class)
	fun quranSuccess(response : String){
		val jsonObject = JSONObject(response)
		val jsonArray  = jsonObject.getJSONArray("data")

		for (i : Int in 0 until jsonArray.length()) {
			val jsonObject = jsonArray.get(i) as JSONObject

			// A missing "title" or "link" key throws JSONException, which getQuran's listener
			// shows as a toast.
			val title = jsonObject.getString("title")
			val link = jsonObject.getString("link")

			// This only appends. setViews empties the list before each request.
			quranArray.add(QuranClass(title, link))
		}
		// The whole grid is redrawn after the loop, not item by item.
		quranAdapter.notifyDataSetChanged()
		progressBar.visibility = View.GONE
	} //quranSuccess

	//#################################### Companion Object ################################

	companion object {

		fun newInstance() = QuranFragment()
	}
}
