/*
 * Declares the Retrofit service for account, patient profile, vision record, reward and device
 * endpoints. Each method only describes a request, and the returned Call does nothing until a
 * caller runs execute or enqueue. Retrofit builds each URL from the base URL plus the annotated
 * path, filling {placeholders} from @Path arguments and appending @Query arguments. @Body objects
 * go through the converter configured on the Retrofit instance, and the @SerializedName fields in
 * the request types target Gson. The auth token travels in the path, the query or the body
 * depending on the endpoint, so callers must match each signature.
 */
package com.lorretec.api.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Silences unused-declaration warnings for the interface and its endpoints.
 */
@Suppress("unused")
interface Api {

    /**
     * 手机号注册
     */
    @POST("api/v1/register_phone")
    fun register(
            @Body req: ReqRegister,
            @Query("api_key") apiKey: String = "YOUR_API_KEY",
            @Query("language") lang: String = "CN"
    ): Call<RespRegister>

    /**
     * 验证码登录
     */
    @POST("api/v1/tapsbook_sdk_users/verification_code_login")
    fun verificationCodeLogin(@Body req: ReqResetCodeLogin): Call<RespV2Login>

    /**
     * 创建Profile
     */
    @POST("api/v1/patients")
    fun newProfile(@Body req: ReqNewProfile): Call<RespNewProfile>

    /**
     * 获取Profile列表
     */
    @GET("api/v1/patients/{auth_token}")
    fun getProfiles(@Path("auth_token") authToken: String): Call<RespGetProfiles>

    /**
     * Fetches one profile; both auth_token and profile_id are substituted into the path, with the
     * id written out from the Long.
     */
    @GET("api/v1/patients/{auth_token}/{profile_id}")
    fun getProfileDetails(
            @Path("auth_token") authToken: String,
            @Path("profile_id") profileId: Long
    ): Call<RespGetProfile>

    /**
     * Sends ReqUpdateProfile as the PUT body and reads the reply as the shared RespAEye type.
     */
    @PUT("api/v1/patients")
    fun updateProfile(@Body req: ReqUpdateProfile): Call<RespAEye>

    /**
     * Binds a WeChat account; like updateProfile, it returns the generic RespAEye response.
     */
    @POST("api/v1/bind_wechat")
    fun bindWeChat(@Body req: ReqBindWeChat): Call<RespAEye>

    /**
     * Unlike bindPhoneAndCreatePassword, this phone binding parses its reply as RespOldApi, as the
     * SMS and password-reset calls do.
     */
    @POST("api/v1/bind_phone")
    fun bindPhone(@Body req: ReqBindPhone): Call<RespOldApi>

    /**
     * 获取用户信息
     */
    @GET("api/v1/user_profile/{auth_token}")
    fun getUserInfo(@Path("auth_token") authToken: String): Call<RespGetUserInfo>

    /**
     * 更新用户信息
     */
    @PUT("api/v1/user_profile")
    fun updateUserInfo(@Body req: ReqUpdateUserInfo): Call<RespAEye>

    /**
     * 发送短信验证码
     */
    @GET("api/v1/send_sms_auth_code")
    fun sendSMSVerifyCode(
            @Query("cellphone") cellphone: String,
            @Query("api_key") apiKey: String = "YOUR_API_KEY",
            @Query("sdk_ver") sdkVer: String = "5"
    ): Call<RespOldApi>

    /**
     * 用户名密码登陆
     */
    @POST("api/v1/tapsbook_sdk_users/sign_in")
    fun phoneLogin(@Body req: ReqNormalLogin): Call<RespLogin>

    /**
     * Third-party login adds api_key as a query parameter next to the JSON body; leaving apiKey
     * out sends the default value.
     */
    @POST("api/v1/tapsbook_sdk_users/third_party_login")
    fun thirdLogin(
            @Body req: ReqThirdLogin,
            @Query("api_key") apiKey: String = "YOUR_API_KEY"
    ): Call<RespLogin>

    /**
     * 重置密码
     */
    @GET("api/v1/tapsbook_sdk_users/forget_password")
    fun resetPassword(
            @Query("cellphone") cellphone: String,
            @Query("password") password: String,
            @Query("auth_code") code: String,
            @Query("sdk_ver") sdkVersion: String = "5",
            @Query("api_key") apiKey: String = "YOUR_API_KEY"
    ): Call<RespOldApi>

    /**
     * 重置密码阶段.2
     */
    @POST("api/v1/forget_password_helloaeye")
    fun resetPassword2(@Body req: ReqResetPassword): Call<RespAEye>

    /**
     * 获取首页banner
     */
    @GET("api/v1/helloaeye_banners")
    fun getHomeBanner(): Call<RespBanner>

    /**
     * 获取HomeTab文章
     */
    @GET("/api/v1/helloaeye_articles")
    fun getArticles(@Query("page") page: Int): Call<RespArticles>

    /**
     * 获取打卡信息
     */
    @GET("api/v1/front_page")
    fun getHomeFrontPage(
            @Query("auth_token") authToken: String,
            @Query("patient_id") patient_id: Long,
    ): Call<RespFrontPageReward>


    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL. Parameters are bound by name, so listing patient_id before
     * authToken still puts the token first in the URL. start_date is passed through as a plain
     * string without parsing.
     */
    @GET("/api/v1/records/history_chart/{auth_token}/{patient_id}")
    fun historyChart(
            @Path("patient_id") patient_id: Long,
            @Path("auth_token") authToken: String,
            @Query("start_date") start_date: String
    ): Call<RespChart>

    /**
     * 获取奖励
     */
    @GET("api/v1/user_reward_total/{auth_token}")
    fun getReward(@Path("auth_token") authToken: String): Call<RespGetRewards>

    /**
     * 打卡
     */
    @POST("api/v1/patient_activities")
    fun acquireReward(@Body req: ReqAcquireReward): Call<RespAcquireReward>

    /**
     * 完成训练
     */
    @PUT("api/v1/patients/{patient_id}/exercise")
    fun markTrainingCompleted(
            @Path("patient_id") patient_id: Long,
            @Query("auth_token") authToken: String,
    ): Call<RespAEye>

    /**
     * 获取活码信息
     */
    @GET("helloaeye/devices/patient")
    fun getUserData(
            @Query("code") code: String,
            @Query("api_key") apiKey: String
    ): Call<RespPadUserData>

    /**
     * 绑定码
     */
    @POST("helloaeye/devices")
    fun bindingActivity(@Body req: ReqBindingActivity): Call<RespPadMun>


    /**
     * 获取患者的刷卡的用户信息
     */
    @GET("helloaeye/records/{id}/patient")
    fun getPatientInfo(
            @Path("id") id: String,
            @Query("api_key") apiKey: String = "YOUR_DEVICE_API_KEY"
    ): Call<RespPatientInfo>

    /**
     * 用户数据写入
     */
    @PUT("helloaeye/records/{id}")
    fun putPatientVisionInfo(
            @Path("id") id: String,
            @Body req: ReqPutPatientVision,
            @Query("api_key") apiKey: String = "YOUR_DEVICE_API_KEY"
    ): Call<RespAEye>

    /**
     * 用户数据写入
     */
    @POST("helloaeye/encounters")
    fun putPatientVisionInfoFram(
            @Body req: ReqPutPatientVisionFrem,
            @Query("api_key") apiKey: String

    ): Call<RespAEye>


    /**
     * Device replay posts ReqDevRep with an api_key the caller must always supply, since this
     * method gives it no default.
     */
    @POST("helloaeye/active_plans/device_replay")
    fun devicePeplay(
            @Body req: ReqDevRep,
            @Query("api_key") apiKey: String

    ): Call<RespAEye>


    /**
     * 获取用户Tab页面
     */
    @GET("api/v1/user_frontpage/{auth_token}")
    fun getUserTabScreen(@Path("auth_token") authToken: String): Call<RespGetUserTab>

    /**
     * 获取视力测试历史纪录
     */
    @GET("api/v1/records/history/{auth_token}/{patient_id}/{page_num}")
    fun getVTHistory(@Path("auth_token") authToken: String, @Path("patient_id") patient_id: Long, @Path("page_num") page_num: Int = 1): Call<RespGetVTHistory>

    /**
     * Reads the profile's front-page report using the same auth_token/profile_id path shape as
     * getProfileDetails.
     */
    @GET("api/v1/patient_frontpage/{auth_token}/{profile_id}")
    fun getProfileReport(
            @Path("auth_token") authToken: String,
            @Path("profile_id") profileId: Long
    ): Call<RespGetProfileReport>

    /**
     * 获取学校列表
     */
    @GET("api/v1/schools/{city_name}")
    fun getSchools(@Path("city_name") city: String): Call<RespGetSchoolList>

    /**
     * Creates a patient record from ReqGenerateReport; recordCreateVision posts the same body type
     * to a different endpoint.
     */
    @POST("api/v1/patient_records")
    fun generateProfileReport(@Body req: ReqGenerateReport): Call<RespGenerateReport>

    /**
     * Returns RecordAeye, a RespAEye subtype that also carries a Long result field.
     */
    @POST("api/v1/records/vision")
    fun recordCreateVision(@Body req: ReqGenerateReport): Call<RecordAeye>

    /**
     * Version check is a POST with no body: every value goes in the query string, and device_type
     * defaults to android.
     */
    @POST("api/v1/version_check")
    fun updateApp(
            @Query("auth_token") auth_token: String,
            @Query("device_type") device_type: String = "android",
            @Query("version_number") version_number: String
    ): Call<RespUpdateAeye>

    /**
     * Binds a hardware device with ReqBindGlass, which pairs the auth token with
     * device_identification.
     */
    @POST("api/v1/bind_hardware")
    fun bindGlass(@Body req: ReqBindGlass): Call<RespAEye>

    /**
     * Posts ReqBindPhoneAndCreatePassword to the helloaeye bind endpoint, answered by RespAEye
     * rather than RespOldApi.
     */
    @POST("api/v1/bind_phone_helloaeye")
    fun bindPhoneAndCreatePassword(@Body req:ReqBindPhoneAndCreatePassword):Call<RespAEye>

    /**
     * 七牛上传凭证
     */
    @GET("api/v1/upload_token")
    fun getUploadImageToken(@Query("type") type: String): Call<RespUploadToken>
}
