/*
 * Inflates the popup layout and exposes its title view so MainActivity can set the text before
 * showing this fragment.
 */
package com.garsara.nouralhoda.Main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garsara.nouralhoda.R

class PopupFragment : Fragment() {

	/**
	 * Set only once onCreateView has run, so it must not be read before the fragment's view
	 * exists.
	 */
	lateinit var titleTextView: TextView

	companion object {
		fun newInstance(): PopupFragment {
			return PopupFragment()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_popup, container, false)
		setViews(view)
		return view
	}

	fun setViews(view: View) {
		titleTextView = view.findViewById<TextView>(R.id.id_title_text_view)
	}
}
