/*
 * Plays a Quran recording inline under a title and can hand it to FullScreenActivity and take back
 * the position. setViews reads Title and Path, starts playback and adds the popup hidden. onResume
 * restarts playback and reclaims the Constants popup callbacks, which FullScreenActivity replaces
 * in its own onCreate. Tapping the video layout pauses playback and passes the position on.
 * onActivityResult then seeks to the position returned.
 */
package com.garsara.nouralhoda.SingleActivities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garsara.nouralhoda.Classes.Constants
import com.garsara.nouralhoda.Main.PopupFragment
import com.garsara.nouralhoda.R
import kotlinx.android.synthetic.main.activity_single_quran.*

class SingleQuranActivity : AppCompatActivity() {

    lateinit var path : String

    val fragmentManager = supportFragmentManager
    val popupFragment = PopupFragment.newInstance()
    var isOpen = false

    // Identifies the full screen result in onActivityResult; results with other codes go to the
    // superclass.
    var REQUEST_CODE = 100

    var isPlaying = true


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_quran)

        setViews()
    }


    override fun onResume() {
        super.onResume()

        // Runs on first start and on every return. Android calls onActivityResult before onResume,
        // so the seek to the returned position happens first and playback resumes from there.
        id_video_view.start()
        isPlaying = true
        setPopupFragment()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_CODE){

            // Continue from where the full screen player stopped
            if (resultCode == Activity.RESULT_OK){

                // A RESULT_OK here comes from FullScreenActivity.close, which adds Progress. A
                // missing value seeks to 0.
                val time = data!!.getIntExtra("Progress",0)
                id_video_view.seekTo(time)
            }
        }
        else{

            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        when(keyCode){

            KeyEvent.KEYCODE_BACK -> {

                // Back first hides an open popup; only a second Back finishes the screen.
                if(isOpen){

                    isOpen = false
                    fragmentManager.beginTransaction().hide(popupFragment).commit()
                }
                else{

                    finish()
                }
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->{

                if (isPlaying){

                    id_video_view.pause()
                }
                else{

                    id_video_view.start()
                }
                isPlaying = !isPlaying
            }

        }
        // Returns false for every key, handled or not.
        return false
    }


    fun setViews(){

        fragmentManager.beginTransaction()
            .add(R.id.id_popup_container,popupFragment)
            .hide(popupFragment).commit()

        val title = intent.getStringExtra("Title")!!
        path = intent.getStringExtra("Path")!!

        id_title_text_view.text = title

        setVideo(path)

        setFocus(id_back,false)
        setFocus(id_video_layout,false)

        id_back.setOnClickListener(View.OnClickListener { finish() })

        id_video_layout.setOnClickListener(View.OnClickListener {

            id_video_view.pause()

            // If paused at 42000 ms, the full screen player starts at 42000. Its position when
            // Back is pressed there is sought to here.
            val intent = Intent(this, FullScreenActivity::class.java)

            val time = id_video_view.currentPosition
            intent.putExtra("Progress",time)

            intent.putExtra("Type","Quran")
            intent.putExtra("Path", path)

            startActivityForResult(intent, REQUEST_CODE)
        })
    }


    fun setPopupFragment(){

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


    // Gives the same focus styling as NotificationsActivity.setFocus; both calls here use the
    // plain drawables.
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


    fun setVideo(url: String){

        id_video_view.setVideoURI(Uri.parse(url))
        id_video_view.start()
    }
}
