package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * 数据返回 - 个人信息
 */
data class RespProfile(
    // 属性信息
    @SerializedName("id")
    val id: Long,                           // ID

    @SerializedName("patient_name")
    val name: String,                       // 姓名

    @SerializedName("birthday")
    val birthday: String,                   // 儿童生日

    @SerializedName("weight")
    val weight: Float?,                     // 体重

    @SerializedName("height")
    val height: Float?,                     // 身高

    @SerializedName("last_examine_time")
    val latestVTDate: String?,              // 最新视力筛查日期

    @SerializedName("left_eye")
    val leftEyeVision: Float?,              // 左眼视力

    @SerializedName("school")
    val school: String?,                     // 学校

    @SerializedName("right_eye")
    val rightEyeVision: Float?,             // 右眼视力

    @SerializedName("l_c")
    val leftAstigmatism: Float?,             // 左眼散光

    @SerializedName("r_c")
    val rightAstigmatism: Float?,            // 右眼散光

    @SerializedName("tapsbook_sdk_user_id")
    val userId: Long,                       // SDK user id

    @SerializedName("sex")
    val sex: Int?,                           // 性别

    @SerializedName("id_card")
    val identity: String?,                   // 身份证

    @SerializedName("mom_vision")
    val motherVision: Int?,                  // 母亲视力

    @SerializedName("father_vision")
    val fatherVision: Int?,                  // 父亲视力

    @SerializedName("image_path")
    val avatar: String?,                     // 头像

    @SerializedName("address")
    val address: String?,                    // 地址

    @SerializedName("source")
    val from: Int?,                           // 数据来源
    // 系统属性信息

    @SerializedName("created_at")
    val createdAt: String,                  // 录入日期

    @SerializedName("updated_at")
    val updatedAt: String,                  // 更新日期

    @SerializedName("record_id")
    val record_id: Long                     // 个人信息档ID

)
