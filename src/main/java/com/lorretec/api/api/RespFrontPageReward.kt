/*
 * Gson-mapped front-page response holding an overall score and message, left and right eye
 * readings, an unchecked-day count and a score breakdown. The nested classes follow the nesting of
 * the JSON, and the nested ones implement Serializable so they can pass through Java
 * serialization.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RespFrontPageReward(
        @SerializedName("result")
        val result: RespFrontPage
) : RespAEye() {
    /**
     * Payload under the result key. Its fields are non-null in Kotlin, but Gson fills them
     * reflectively, so a missing key can still leave a null.
     */
    data class RespFrontPage(
            @SerializedName("score")
            val score: Int,
            @SerializedName("encourage")
            val encourage: String,
            @SerializedName("left")
            val left: RespHomeVistion,
            @SerializedName("right")
            val right: RespHomeVistion,
            @SerializedName("uncheck_day")
            val uncheck_day: Int,
            @SerializedName("score_detail")
            val score_detail: RespScoreDetail
    ) : Serializable {
        /**
         * Reading for one eye as three nullable strings, so any of them may be absent.
         */
        data class RespHomeVistion(
                @SerializedName("vision")
                val vision: String?,
                @SerializedName("compare")
                val compare: String?,
                @SerializedName("degree")
                val degree: String?
        ) : Serializable

        /**
         * Score breakdown pairing an exercise score with per-eye entries.
         */
        data class RespScoreDetail(
                @SerializedName("exercise_score")
                val exercise_score: Int,
                @SerializedName("left")
                val left: RespHomeScoreDetail,
                @SerializedName("right")
                val right: RespHomeScoreDetail
        ) : Serializable {
            /**
             * Entry for one eye: a nullable vision string with an integer score.
             */
            data class RespHomeScoreDetail(
                    @SerializedName("vision")
                    val vision: String?,
                    @SerializedName("score")
                    val score: Int
            ) : Serializable
        }
    }
}
