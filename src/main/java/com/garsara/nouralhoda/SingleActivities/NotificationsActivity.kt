/*
 * Shows a titled list of notification texts fetched from the server. setViews reads Title and
 * Path, binds the adapter to the array list and wires the back button. getNotifications then POSTs
 * to Constants.url plus Path through the Singleton request queue. notificationsSuccess fills the
 * list and hides the progress bar.
 */
package com.garsara.nouralhoda.SingleActivities

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garsara.nouralhoda.Adapters.NotificationsAdapter
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Classes.Singleton
import com.garsara.nouralhoda.R
import kotlinx.android.synthetic.main.activity_notifications.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NotificationsActivity : AppCompatActivity() {

    lateinit var path : String
    /**
     * Handed to the adapter. notificationsSuccess appends to it and then notifies the adapter, so
     * the rows appear.
     */
    val array = ArrayList<String>()

    lateinit var notificationsAdapter : NotificationsAdapter


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        setViews()
        getNotifications()
    }


    fun setViews(){

        // This screen has no popup, so callbacks left by another screen are cleared while it is in
        // front.
        Constants.showFragment = null
        Constants.hideFragment = null

        val title = intent.getStringExtra("Title")!!
        path = intent.getStringExtra("Path")!!

        id_title_text_view.text = title

        setFocus(id_back,false)

        notificationsAdapter = NotificationsAdapter(array,this)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        id_recycler_view.layoutManager = layoutManager
        id_recycler_view.adapter = notificationsAdapter

        id_back.setOnClickListener(View.OnClickListener { finish() })
    }

    /**
     * When background is true the layout drawable pair is used, otherwise the plain pair; id_back
     * uses the plain pair.
     */
    fun setFocus(view: View, background: Boolean){

        view.setOnFocusChangeListener { v, hasFocus ->

            if (background){

                if (hasFocus){

                    view.setBackgroundResource(R.drawable.view_drawable_layout_focused)
                }
                else{

                    view.setBackgroundResource(R.drawable.view_drawable_layout)
                }
            }
            else{

                if (hasFocus){

                    view.setBackgroundResource(R.drawable.view_drawable_focused)
                }
                else{

                    view.setBackgroundResource(R.drawable.view_drawable)
                }
            }
        }
    }


    fun getNotifications(){

        val url = Constants.url + path

        val success = Response.Listener<String> {

            try {

                // A JSONException is shown as a toast and leaves the progress bar visible. Network
                // errors are shown as a toast the same way.
                notificationsSuccess(it!!)
            }
            catch (e: JSONException){

                Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
            }
        }

        val error = Response.ErrorListener {

            Toast.makeText(this, it.toString(), Toast.LENGTH_LONG).show()
        }

        val stringRequest = object : StringRequest(Method.POST, url, success, error)
        {
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }


    @Throws(JSONException::class)
    fun notificationsSuccess(response: String){

        // Expects a JSON array of objects, each with a txt string. An empty array adds nothing but
        // still notifies the adapter and hides the progress bar.
        val jsonArray = JSONArray(response)

        for (i in 0..(jsonArray.length()-1)){

            val json = jsonArray.get(i) as JSONObject

            val text = json.getString("txt")
            array.add(text)
        }

        notificationsAdapter.notifyDataSetChanged()
        id_progress_bar.visibility = View.GONE
    }
}
