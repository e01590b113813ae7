package com.syrirex.common

import com.lorretec.api.api.RespBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import retrofit2.Call
import java.io.IOException

/** The scope for blocking network calls. */
val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

suspend fun <T> withRepoContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/**
 * Runs the call and returns its body: a failed request throws [NetworkFailureException], an empty body
 * [NullResponseBodyException], and a reply the server marks as failed [ApiErrorException].
 */
suspend fun <T : RespBase> getResp(call: Call<T>): T = withContext(Dispatchers.IO) {
    val response = try {
        call.execute()
    } catch (e: IOException) {
        throw NetworkFailureException(e.toString())
    }
    if (!response.isSuccessful) throw NetworkFailureException("${response.code()} ${response.message()}")
    val body = response.body() ?: throw NullResponseBodyException()
    if (!body.isApiSuccessful()) throw ApiErrorException(body.errorCode(), body.apiErrorMessage())
    body
}
