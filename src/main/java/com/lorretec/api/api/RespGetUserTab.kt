/*
 * Gson model whose "result" object pairs a RespUser with a list of RespProfile; RecommendProducts
 * is a separate shape that Result does not reference.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespMineInfoRecommend
import com.lorretec.api.model.RespProfile
import com.lorretec.api.model.RespUser

data class RespGetUserTab(
    @SerializedName("result")
    val result: Result
): RespAEye() {
    /**
     * The JSON key "patients" fills the profiles list.
     */
    data class Result(
        @SerializedName("user")
        val user: RespUser,
        @SerializedName("patients")
        val profiles: List<RespProfile>
    )

    data class RecommendProducts(
        @SerializedName("products")
        val products: List<RespMineInfoRecommend>
    )
}
