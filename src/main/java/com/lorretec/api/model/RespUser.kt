package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * 用户信息
 */
data class RespUser(

    /**
     * id
     */
    @SerializedName("id")
    var id: Long,

    /**
     * 用户名
     */
    @SerializedName("username")
    var name: String?,

    /**
     * 头像
     */
    @SerializedName("header_image")
    var avatar: String?,

    /**
     * 机构邀请码
     */
    @SerializedName("organization_invitation_code")
    var organizationInvitationCode: String?,

    /**
     * 机构名称
     */
    @SerializedName("organization_name")
    var organizationName: String?,

    /**
     * 机构 logo
     */
    @SerializedName("logo_url")
    var busLogo: String?,

    /**
     * 角色名
     */
    @SerializedName("role_name")
    var roleName: String,

    /**
     * 生日
     */
    @SerializedName("birthday")
    var birthday: String?,

    /**
     * 手机
     */
    @SerializedName("cellphone")
    var cellphone: String?,

    /**
     * 是否绑定了微信
     */
    @SerializedName("wechat")
    var bindWeChat: Boolean,

    /**
     * 眼镜是否已绑定
     */
    @SerializedName("bind")
    var bindGlass: Boolean,

    /**
     * 打卡天数
     */
    @SerializedName("signin_day")
    var signin_day: Int
)
