/*
 * Sealed singleton errors with empty messages, so callers tell them apart by type alone.
 */
package com.syrirex.common

sealed class AppError(msg: String = "") : Exception(msg) {

    object NeedBindPhone : AppError()
    object NotLogin : AppError()
    object BindPhoneNeedAuthToken : AppError()
    object InvalidAuthToken : AppError()
    object NoProfileToEdit : AppError()

}
