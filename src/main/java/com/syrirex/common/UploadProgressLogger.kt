/*
 * Private Qiniu progress handler that logs each reported upload percent at debug level and ignores
 * the key.
 */
package com.syrirex.common

import com.qiniu.android.storage.UpProgressHandler
import timber.log.Timber

private object UploadProgressLogger: UpProgressHandler{
    override fun progress(key: String?, percent: Double) {
        Timber.d("uploading: $percent")
    }
}
