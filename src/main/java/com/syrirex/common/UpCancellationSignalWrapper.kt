/*
 * Adapts a Boolean-returning lambda to Qiniu's UpCancellationSignal, re-evaluating it on every
 * isCancelled call.
 */
package com.syrirex.common

import com.qiniu.android.storage.UpCancellationSignal

class UpCancellationSignalWrapper(private val function: () -> Boolean) : UpCancellationSignal {

    override fun isCancelled() = function.invoke()

}
