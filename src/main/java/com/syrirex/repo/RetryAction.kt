/*
 * Runs the latest source's retry callback; does nothing when no source exists or retry is null.
 */
package com.syrirex.repo

/**
 * 重试
 */
internal class RetryAction(private val dataSourceFactory: ArticleDataSourceFactory) : () -> Unit {
    override fun invoke() {
        val source = dataSourceFactory.articleDataSource.value
        source?.let { it.retry?.invoke() }
    }
}
