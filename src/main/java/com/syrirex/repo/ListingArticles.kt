/*
 * Bundles the paged article LiveData with its load and refresh state streams and the refresh and
 * retry actions.
 */
package com.syrirex.repo

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.lorretec.api.model.RespArticle

data class ListingArticles(val articles: LiveData<PagedList<RespArticle>>,
                           val networkState: LiveData<NetworkState>, val refreshState: LiveData<NetworkState>, val refresh: () -> Unit,
                           val retry: () -> Unit)
