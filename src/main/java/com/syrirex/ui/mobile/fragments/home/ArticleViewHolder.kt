/*
 * Binds one article row: it inflates item_article, loads the cover image with Glide, sets the
 * title and subtitle, and makes a tap open WebViewActivity with the article link passed under the
 * "url" extra.
 */
package com.syrirex.ui.mobile.fragments.home

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.bumptech.glide.Glide
import com.lorretec.api.model.RespArticle
import kotlinx.android.synthetic.main.item_article.view.*

class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): ArticleViewHolder {
            // attachToRoot is false because the RecyclerView adds the row itself, while passing
            // parent still applies its layout params.
            return ArticleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_article, parent, false))
        }
    }

    fun bind(article: RespArticle) {
        with(itemView) {

            // The listener is set again on every bind, so a recycled row opens the link of the
            // article it now shows.
            setOnClickListener {
                context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                    putExtra("url", article.link_url)
                })
            }

            // Loading into the same ImageView replaces any earlier Glide request for that view, so
            // a recycled row does not show the old cover.
            Glide.with(this)
                    .load(article.img_url)
                    .into(vArticleCover)
            vArticleTitle.text = article.title
            vArticleSubTitle.text = article.subtitle
        }
    }
}
