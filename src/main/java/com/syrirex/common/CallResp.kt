package com.syrirex.common

import com.lorretec.api.api.RespBase
import retrofit2.Call

suspend fun <T : RespBase> Call<T>.getResp(): T = getResp(this)
