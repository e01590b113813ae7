/*
 * Invalidates the latest published data source, if any, so paging reloads through a new one.
 */
package com.syrirex.repo

/**
 * 刷新
 */
internal class InvalidateAction(
        private val dataSourceFactory: ArticleDataSourceFactory
) : () -> Unit {
    override fun invoke() {
        dataSourceFactory.articleDataSource.value?.invalidate()
    }
}
