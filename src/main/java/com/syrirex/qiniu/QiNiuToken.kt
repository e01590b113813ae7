package com.syrirex.qiniu

import android.util.Base64
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A Qiniu upload token for one key: the put policy (bucket:key, valid for an hour), signed with
 * HMAC-SHA1 and both URL-safe Base64 encoded, as "accessKey:sign:policy".
 */
class QiNiuToken {
    fun start(key: String): String {
        val policy = JSONObject()
            .put("scope", "$BUCKET:$key")
            .put("deadline", System.currentTimeMillis() / 1000 + 3600)
            .toString()
        val encodedPolicy = encode(policy.toByteArray())
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(SECRET_KEY.toByteArray(), "HmacSHA1")) }
        return "$ACCESS_KEY:${encode(mac.doFinal(encodedPolicy.toByteArray()))}:$encodedPolicy"
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)

    companion object {
        private const val ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY"
        private const val SECRET_KEY = "YOUR_QINIU_SECRET_KEY"
        private const val BUCKET = "YOUR_QINIU_BUCKET"
    }
}
