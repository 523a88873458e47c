/*
 * Plays a media URI full screen and hands the playback position back to the screen that opened it.
 * setViews reads the Path and Type extras, starts playback, seeks to Progress for Video, Radio and
 * Quran, and adds the popup hidden. setPopupFragment then publishes show and hide callbacks
 * through Constants. Taps and the play/pause key toggle playback through the shared isPlaying
 * flag. For the three media types, Back closes an open popup first and otherwise returns the
 * position via close.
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
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_full_screen.*

class FullScreenActivity : AppCompatActivity() {

    lateinit var path : String
    lateinit var type : String

    val fragmentManager = supportFragmentManager
    val popupFragment = PopupFragment.newInstance()

    // True while the popup is shown. The Constants callbacks and Back keep it in step, so Back
    // hides the popup before it closes the screen.
    var isOpen = false

    // Starts true because setViews starts playback at once. Every toggle calls pause or start and
    // then flips it.
    var isPlaying = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)

        setViews()
        setPopupFragment()
    }


    // Returns false for every key, handled or not.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

            // Only these types seek or return a position. Other types just finish without setting
            // a result, so the opener receives RESULT_CANCELED.
            if (type == "Video" || type == "Radio" || type == "Quran"){
                when(keyCode){

                    KeyEvent.KEYCODE_BACK -> {

                        if(isOpen){

                            isOpen = false
                            fragmentManager.beginTransaction().hide(popupFragment).commit()
                        }
                        else{

                            close()
                        }
                    }

                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->{

                        if (isPlaying) {

                            id_video_view.pause()
                        } else {

                            id_video_view.start()
                        }
                        isPlaying = !isPlaying
                    }

                    // Seek ten seconds back
                    KeyEvent.KEYCODE_DPAD_LEFT ->{

                        val time = id_video_view.currentPosition
                        // Positions are in milliseconds: at 25000, Left seeks to 15000 and Right
                        // to 35000.
                        id_video_view.seekTo(time-(10000))
                    }

                    // Seek ten seconds forward
                    KeyEvent.KEYCODE_DPAD_RIGHT ->{

                        val time = id_video_view.currentPosition
                        id_video_view.seekTo(time+(10000))
                    }
                }
            }
            else{

                when(keyCode){

                    KeyEvent.KEYCODE_BACK -> {

                        finish()
                    }

                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->{

                        if (isPlaying) {

                            id_video_view.pause()
                        } else {

                            id_video_view.start()
                        }
                        isPlaying = !isPlaying
                    }
                }
            }

        return false
    }


    // Puts the current position into the Progress extra with RESULT_OK. SingleQuranActivity reads
    // it in onActivityResult and seeks its own player there.
    fun close(){

        val intent = Intent()

        val time = id_video_view.currentPosition
        intent.putExtra("Progress",time)

        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    fun setViews(){

        // Adding and hiding in one transaction means the popup exists, hidden, before any show or
        // hide callback runs.
        fragmentManager.beginTransaction()
            .add(R.id.id_popup_container,popupFragment)
            .hide(popupFragment).commit()

        // Both extras must be present; a missing one throws here.
        path = intent.getStringExtra("Path")!!
        type = intent.getStringExtra("Type")!!

        id_video_view.setVideoURI(Uri.parse(path))
        id_video_view.start()

        if (type == "Video" || type == "Radio" || type == "Quran"){

            // Defaults to 0, so playback starts at the beginning when no position was passed.
            val time = intent.getIntExtra("Progress",0)
            id_video_view.seekTo(time)
        }

        if (type == "Radio" ){

            // Only Radio requires a Poster extra, which Picasso loads into the image view.
            val poster = intent.getStringExtra("Poster")!!
            Picasso.get().load(poster).into(id_video_image_view)
        }
        else if (type == "Quran"){

            id_video_image_view.setImageResource(R.drawable.image_quran)
        }


        id_video_view.setOnClickListener(View.OnClickListener {

            if (isPlaying) {

                id_video_view.pause()
            } else {

                id_video_view.start()
            }
            isPlaying = !isPlaying
        })
    }


    fun setPopupFragment(){

        // The lambdas capture this activity, so whichever screen calls this last owns the
        // Constants callbacks. commitAllowingStateLoss lets them run even after state has been
        // saved.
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
}
