/*
 * Builds one product cell from item_recommend_product and binds a product by loading its thumbnail
 * URL with Glide. The image is the only part of the product that is shown.
 */
package com.syrirex.ui.mobile.fragments.user.recommendProducts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.repo.data.model.RecommendProduct
import com.bumptech.glide.Glide

class RecommendProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): RecommendProductViewHolder {
            return RecommendProductViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_recommend_product, parent, false)
            )
        }
    }

    /**
     * Glide.with(itemView) ties the load to the view's lifecycle, and a new load into the same
     * ImageView replaces the earlier request when a recycled holder is bound again.
     */
    fun bind(product: RecommendProduct) {
        Glide.with(itemView)
            .load(product.thumbUrl)
            .into(itemView.findViewById(R.id.productThumbnail) as ImageView)

    }
}
