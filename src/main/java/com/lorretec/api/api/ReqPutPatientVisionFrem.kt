package com.lorretec.api.api

/**
 * type=类型
 * id=镜片id
 * l_vision=左眼度数
 * r_vision=右眼度数
 * l_vision_c=左眼散光
 * r_vision_c=右眼散光
 */

data class ReqPutPatientVisionFrem(
        val type: String,
        val id: String,
        val l_vision: String?, //左
        val r_vision: String?, //右
        val l_vision_c: String?,
        val r_vision_c: String?
)
