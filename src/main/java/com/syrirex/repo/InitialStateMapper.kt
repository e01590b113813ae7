/*
 * Maps an ArticleDataSource to its initialState LiveData, exposing the initial-load state of
 * whichever source is current.
 */
package com.syrirex.repo

import androidx.arch.core.util.Function
import androidx.lifecycle.MutableLiveData

import com.syrirex.repo.data.ArticleDataSource

object InitialStateMapper : Function<ArticleDataSource, MutableLiveData<NetworkState>> {
    override fun apply(input: ArticleDataSource): MutableLiveData<NetworkState> {
        return input.initialState
    }
}
