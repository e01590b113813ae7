/*
 * Builds a new ArticleDataSource from the repo's api and authenticator on each paging create()
 * call and publishes it as LiveData for other classes to reach.
 */
package com.syrirex.repo

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.syrirex.repo.data.ArticleDataSource
import com.lorretec.api.model.RespArticle

internal class ArticleDataSourceFactory(private val repo: UserRepo) : DataSource.Factory<Int, RespArticle>() {

    val articleDataSource = MutableLiveData<ArticleDataSource>()

    override fun create(): DataSource<Int, RespArticle> {
        val source = ArticleDataSource(repo.api, repo.authenticator)
        // postValue delivers asynchronously, so value may briefly still hold the previous source.
        articleDataSource.postValue(source)//通知View层
        return source
    }
}
