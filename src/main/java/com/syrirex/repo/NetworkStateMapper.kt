/*
 * Maps an ArticleDataSource to its networkState LiveData, the paging-load counterpart of
 * InitialStateMapper's initialState.
 */
package com.syrirex.repo

import androidx.arch.core.util.Function
import androidx.lifecycle.MutableLiveData

import com.syrirex.repo.data.ArticleDataSource

/**
 * 分页状态map
 */
object NetworkStateMapper : Function<ArticleDataSource, MutableLiveData<NetworkState>> {
    override fun apply(input: ArticleDataSource): MutableLiveData<NetworkState> {
        return input.networkState
    }
}
