/*
 * Defines one intro slide that shows a background image chosen by its index. create puts the index
 * in the arguments bundle, onCreate reads it, and onActivityCreated has Glide load the matching
 * image into the page's ImageView.
 */
package com.syrirex.ui.mobile.fragments.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.bumptech.glide.Glide

class IntroPage : Fragment() {

    /**
     * Holds -1 until onCreate reads the real index.
     */
    private var position = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if arguments were never set. A bundle without the key yields -1.
        position = this.arguments!!.getInt(IN_POS, -1)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only indexes 0 to 2 have an image. Any other value, including the -1 default, throws
        // IllegalArgumentException.
        Glide.with(this).load(when (position) {
            0 -> R.mipmap.bg_default_one_png
            1 -> R.mipmap.bg_default_two_png
            2 -> R.mipmap.bg_default_three_png
            else -> throw IllegalArgumentException()
        }).into(this.requireView().findViewById<ImageView>(R.id.introImage))

    }

    companion object {

        private const val IN_POS = "position"

        /**
         * Storing the index in arguments lets it come back when the system re-creates the
         * fragment.
         */
        fun create(position: Int): IntroPage {
            val fragment = IntroPage()
            val args = Bundle()
            args.putInt(IN_POS, position)
            fragment.arguments = args
            return fragment
        }
    }
}
