/*
 * Holds the recommended products and binds each one, by position, to a view holder that shows its
 * thumbnail.
 */
package com.syrirex.ui.mobile.fragments.user.recommendProducts

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.repo.data.model.RecommendProduct

class RecommendProductListAdapter : RecyclerView.Adapter<RecommendProductViewHolder>() {
    var products : List<RecommendProduct> = listOf()
        set(value) {
            // Equal lists are skipped, so assigning the same contents again does not redraw; any
            // real change redraws the whole list.
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendProductViewHolder =
        RecommendProductViewHolder.create(parent)

    override fun getItemCount(): Int = products.size

    override fun onBindViewHolder(holder: RecommendProductViewHolder, position: Int) {
        holder.bind(products[position])
    }
}
