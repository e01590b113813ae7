/*
 * Shows a paged list of RespArticle items in a RecyclerView, creating an ArticleViewHolder for
 * each row and binding the loaded article to it. When a new list arrives, the paging library uses
 * itemDiffer to work out which rows moved, changed or stayed the same.
 */
package com.syrirex.ui.mobile.fragments.home

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import com.lorretec.api.model.RespArticle

class ArticleAdapter : PagedListAdapter<RespArticle, ArticleViewHolder>(itemDiffer) {

    companion object {
        private val itemDiffer = object : DiffUtil.ItemCallback<RespArticle>() {
            // Two items count as the same entry only when the whole objects are equal by equals,
            // not just when their ids match.
            override fun areItemsTheSame(oldItem: RespArticle, newItem: RespArticle): Boolean = oldItem == newItem

            // Fields are compared one by one on id and the five displayed strings, so any
            // difference here makes the row bind again.
            override fun areContentsTheSame(oldItem: RespArticle, newItem: RespArticle): Boolean {
                return oldItem.id == newItem.id
                        && oldItem.description == newItem.description
                        && oldItem.img_url == newItem.img_url
                        && oldItem.link_url == newItem.link_url
                        && oldItem.subtitle == newItem.subtitle
                        && oldItem.title == newItem.title
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder =
            ArticleViewHolder.create(parent)

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        // getItem returns null while the page holding this position is not loaded yet, and the row
        // then stays unbound.
        getItem(position)?.let {
            holder.bind(it)
        }
    }

}
