/*
 * Paged article list whose property names match the JSON keys directly.
 */
package com.lorretec.api.api

import com.lorretec.api.model.RespArticle

data class WrappedArticles(
  val total_pages: Int,
  val current_page: Int,
  val articles: List<RespArticle>
)
