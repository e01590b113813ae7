/*
 * Serves articles to Paging as page-keyed data, where keys are 1-based page numbers of the article
 * API. The initial load walks pages from 1 until it has enough items or hits the last page, then
 * hands Paging the next page's key. loadAfter and loadBefore each fetch one page and step the key
 * up or down. initialState reports Loading and then Success around the initial load.
 */
package com.syrirex.repo.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.getResp
import com.syrirex.repo.NetworkState
import com.lorretec.api.api.Api
import com.lorretec.api.model.RespArticle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class ArticleDataSource(private val api: Api, private val authenticator: Authenticator) :
    PageKeyedDataSource<Int, RespArticle>() {

    var retry: (() -> Unit)? = null
    val networkState = MutableLiveData<NetworkState>()
    val initialState = MutableLiveData<NetworkState>()

    init {
        addInvalidatedCallback {

        }
    }

    companion object {
        const val PAGE_SIZE = 10
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, RespArticle>
    ) {
        runBlocking {
            initialState.postValue(NetworkState.Loading)
            val list = ArrayList<RespArticle>()
            var page = 1
            var totalPages = 1
            // Requesting 30 items with 10-article pages fetches pages 1 to 3 and leaves page at 4;
            // with only two pages, the break stops the loop after page 2.
            while (list.size < params.requestedLoadSize) {
                val articles = api.getArticles(page).getResp()
                list.addAll(articles.result.articles)
                // The next page comes from the response's current_page, not from a local counter.
                page = articles.result.current_page + 1
                totalPages = articles.result.total_pages
                if (articles.result.current_page == articles.result.total_pages) {
                    break
                }
            }
            Timber.d("loadInitial ${params.requestedLoadSize}, ${list.size}, ${page}")
            // A null previous key means loadBefore never runs from the initial load, and a null
            // next key past the last page means loadAfter never runs either.
            callback.onResult(list, null, if (page > totalPages) null else page)
            initialState.postValue(NetworkState.Success)
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, RespArticle>) {
        runBlocking {
            Timber.d("loadAfter ${params.key}, ${params.requestedLoadSize}")

            // The fetch runs in a separate IO scope, so runBlocking does not wait for it, and the
            // method returns before the callback is called.
            CoroutineScope(Dispatchers.IO).launch {
                val articles = api.getArticles(params.key).getResp()
                // Key 5 of 5 pages gives a null next key, and key 3 gives 4.
                callback.onResult(
                    articles.result.articles,
                    if (params.key == articles.result.total_pages) null else params.key + 1
                )
            }
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, RespArticle>) {
        runBlocking {
            Timber.d("loadBefore ${params.key}, ${params.requestedLoadSize}")

            CoroutineScope(Dispatchers.IO).launch {
                val articles = api.getArticles(params.key).getResp()
                // At key 1 the previous key is null.
                callback.onResult(
                    articles.result.articles,
                    if (params.key - 1 == 0) null else params.key - 1
                )
            }
        }
    }
}
