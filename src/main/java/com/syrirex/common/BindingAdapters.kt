/*
 * Lets layouts bind imageUrl, placeholder and error on an ImageView, in any subset, with missing
 * ones passed as null; Glide then loads the url into the view.
 */
package com.syrirex.common

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

@BindingAdapter(value = ["imageUrl","placeholder","error"], requireAll = false)
fun loadImage(view: ImageView, url: String?, placeHolder: Drawable?, error: Drawable?) {
    Glide.with(view)
        .load(url)
        .apply(
            RequestOptions()
                .placeholder(placeHolder)
                .error(error)
        )
        .into(view)
}
