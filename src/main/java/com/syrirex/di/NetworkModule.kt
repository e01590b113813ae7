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
import java.net.URI

/**
 * The servers are settings: the system properties app.server (the app's API), app.wechat (WeChat's
 * web API), app.upload (the upload host) and app.avatar (where uploaded avatars are served), each
 * with its default.
 */
val networkModule = module {
    single { retrofit(System.getProperty("app.server", "https://api.example.com/")).create(Api::class.java) }
    single { retrofit(System.getProperty("app.wechat", "https://api.weixin.qq.com/")).create(WXWebApi::class.java) }
    single { WXAPIFactory.createWXAPI(get(), "YOUR_WECHAT_APP_ID") }
    single {
        val host = System.getProperty("app.upload", "https://upload.example.com")
        // FixedZone takes host:port and adds the scheme itself.
        UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(URI(host).authority))).build())
    }
}

/** The address an uploaded avatar is shown and saved under. */
fun avatarUrl(key: String?) = System.getProperty("app.avatar", "https://resources.cdn.example/") + key

private fun retrofit(baseUrl: String) =
    Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
