package com.syrirex.di

import com.lorretec.api.api.Api
import com.lorretec.api.wechat.WXWebApi
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The servers are settings: the system properties app.server (the app's API), app.wechat (WeChat's
 * web API) and app.upload (the upload host), each with its default.
 */
val networkModule = module {
    single { retrofit(System.getProperty("app.server", "https://api.example.com/")).create(Api::class.java) }
    single { retrofit(System.getProperty("app.wechat", "https://api.weixin.qq.com/")).create(WXWebApi::class.java) }
    single { WXAPIFactory.createWXAPI(get(), "YOUR_WECHAT_APP_ID") }
    single {
        val host = System.getProperty("app.upload", "https://upload.example.com")
        UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(host))).build())
    }
}

private fun retrofit(baseUrl: String) =
    Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
