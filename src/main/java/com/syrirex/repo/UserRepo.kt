/*
 * Wraps the backend Api, WeChat OAuth, the Qiniu UploadManager and the local ApiCacheDAO in
 * suspend calls that run inside withRepoContext and unwrap responses with getResp. The password,
 * SMS-code, registration, WeChat and phone-binding logins all end in loginUserByToken. That call
 * fetches the profile, registers the account with the Authenticator, copies profile fields onto
 * the login user, then refreshes user info, tab data and cached profiles. Most later calls read
 * the auth token from authenticator.getLoginUser(), so a login must have finished first.
 * getArticles builds a paged LiveData listing over ArticleDataSourceFactory.
 */
package com.syrirex.repo

import android.content.Context
import android.net.Uri
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.AppError
import com.syrirex.common.getResp
import com.syrirex.common.withRepoContext
import com.syrirex.repo.data.ApiCacheDAO
import com.syrirex.repo.data.ArticleDataSource
import com.qiniu.android.storage.UploadManager
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqBindGlass
import com.lorretec.api.api.ReqBindPhoneAndCreatePassword
import com.lorretec.api.api.ReqBindWeChat
import com.lorretec.api.api.ReqDevRep
import com.lorretec.api.api.ReqNormalLogin
import com.lorretec.api.api.ReqRegister
import com.lorretec.api.api.ReqResetCodeLogin
import com.lorretec.api.api.ReqResetPassword
import com.lorretec.api.api.ReqThirdLogin
import com.lorretec.api.api.ReqUpdateUserInfo
import com.lorretec.api.wechat.RespWXUserInfo
import com.lorretec.api.wechat.WXWebApi
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * Keeps no mutable state of its own: the login user lives in the Authenticator and cached lists in
 * ApiCacheDAO.
 */
class UserRepo(
    val api: Api,
    val appContext: Context,
    private val wxApi: IWXAPI,
    private val wxWebApi: WXWebApi,
    val uploadManager: UploadManager,
    val authenticator: Authenticator,
    private val apiCacheDAO: ApiCacheDAO
) {
    /**
     * userId and authToken are filled even when isSuccess is false, so a caller can hand them to
     * bindPhoneAndLogin; shouldGoBindPhoneFirst is true only when the login failed with
     * AppError.NeedBindPhone.
     */
    data class ThirdLoginResult(val userId: Long, val authToken: String, val isSuccess: Boolean, val shouldGoBindPhoneFirst: Boolean)

    fun getLoginUser() = authenticator.getLoginUser()
    fun getPersistedSuggestionItemsData() = apiCacheDAO.getSuggestionItemsData()

    /**
     * Two requests in order: the OAuth code is exchanged for an access token and openId, and both
     * are then needed to fetch the WeChat profile.
     */
    private suspend fun getWXUserInfo(code:String):RespWXUserInfo{
        val token = getResp(wxWebApi.acquireAccessToken(code, "YOUR_WECHAT_APP_ID"))
        return getResp(wxWebApi.acquireUserInfo(token.accessToken, token.openId))
    }

    /**
     * Returns the raw phoneLogin response without getResp and always sends force = false; nothing
     * is stored locally.
     */
    suspend fun normalFastLogin(phone:String, pass:String, organizationInvitationCode:String?) = withRepoContext{
        api.phoneLogin(ReqNormalLogin(phone, pass, organizationInvitationCode, false, "OFFICIAL"))
    }

    /**
     * Completes only after loginUserByToken has run, so the whole login chain and its refreshes
     * finish inside this call, and their failures surface here.
     */
    suspend fun normalLogin(phone:String, pass:String, organizationInvitationCode:String?, force:Boolean?) = withRepoContext{
        val resp = getResp(api.phoneLogin(ReqNormalLogin(phone, pass, organizationInvitationCode, force, "OFFICIAL")))
        loginUserByToken(resp.userId, resp.authToken)
    }
    suspend fun getBanner() = withRepoContext {
        getResp(api.getHomeBanner()).result
    }
    suspend fun wechatLogin(code:String):ThirdLoginResult = withRepoContext{
        val wechatUserinfo = getWXUserInfo(code)
        // A null nickname becomes "未知" before it is sent as the third-party user's name.
        wechatUserinfo.nickname = wechatUserinfo.nickname ?:"未知"
        val resp = getResp(api.thirdLogin(ReqThirdLogin(wechatUserinfo.nickname, "wechat", wechatUserinfo.unionid, wechatUserinfo.avatar, wechatUserinfo.openid)))

        var shouldGoBindPhoneFirst = false
        // Any login failure is caught and turned into isSuccess = false; only NeedBindPhone also
        // sets shouldGoBindPhoneFirst, and other errors are swallowed.
        val success = try{ loginUserByToken(resp.userId, resp.authToken); true }catch (err:Throwable){ shouldGoBindPhoneFirst = err is AppError.NeedBindPhone; false }
        return@withRepoContext ThirdLoginResult(resp.userId, resp.authToken, success, shouldGoBindPhoneFirst)
    }

    suspend fun bindWeChat(code:String):Boolean= withRepoContext{
        val wechatUserinfo = getWXUserInfo(code)
        // Binding and the local flag update need a logged-in user: without one getLoginUser throws
        // NotLogin. The result is true whenever no exception is thrown.
        authenticator.getLoginUser()?.let{ user ->
            getResp(api.bindWeChat(ReqBindWeChat(user.authToken, wechatUserinfo.unionid, wechatUserinfo.openid)))
            user.isBindWithWeChat = true
        }
        return@withRepoContext true
    }


    /**
     * The register response names its field token, not authToken as the login responses do.
     */
    suspend fun registerAndLogin(phone:String, password:String, verifyCode:String) = withRepoContext{
        val resp = getResp(api.register(ReqRegister(phone, password, verifyCode)))
        loginUserByToken(resp.userId, resp.token)
        return@withRepoContext
    }

    /**
     * Takes the id and token from a ThirdLoginResult. The phone is bound first, so the later
     * loginUserByToken finds a cellphone and does not throw NeedBindPhone again.
     */
    suspend fun bindPhoneAndLogin(id:Long, authToken:String, phone:String, verifyCode:String){
        withRepoContext{
            getResp(api.bindPhoneAndCreatePassword(ReqBindPhoneAndCreatePassword(authToken, phone, verifyCode)))
            loginUserByToken(id, authToken)
        }
    }


    /**
     * Each call creates a fresh factory and listing, so callers should keep the returned
     * ListingArticles rather than call this repeatedly.
     */
    fun getArticles(): ListingArticles {
        val sourceFactory = ArticleDataSourceFactory(this)

        /*
        getting the paged list
        */
        val config = PagedList.Config.Builder().setPageSize(ArticleDataSource.PAGE_SIZE).setEnablePlaceholders(false)
            .setPrefetchDistance(20)
            .build()
        // A new single-thread executor is created per listing, so page fetches for one listing run
        // one at a time.
        val livePagedList = LivePagedListBuilder(sourceFactory, config)
            .setFetchExecutor(Executors.newSingleThreadExecutor())
            .build()
        /*
        getting the network errors exposed to the viewmodel
        */

        val refreshState = Transformations.switchMap(sourceFactory.articleDataSource) {
            // switchMap follows whichever data source the factory last published, so after a
            // refresh the states come from the new source instead of the invalidated one.
            it.networkState
        }

        val initialLoadState = Transformations.switchMap(sourceFactory.articleDataSource) {
            it.initialState
        }

        // RetryAction and InvalidateAction both get the factory, the object that tracks the
        // current data source.
        val retry = RetryAction(sourceFactory)

        val refresh = InvalidateAction(sourceFactory)

        return ListingArticles(
            livePagedList,
            refreshState,
            initialLoadState,
            refresh,
            retry
        )
    }

    suspend fun resetPassword(cellphone:String, password:String, code:String){
        withRepoContext{
            getResp(api.resetPassword2(ReqResetPassword(cellphone, password, code)))
        }
    }

    /**
     * Needs a logged-in user for the auth token; start_date is passed through as given.
     */
    suspend fun getChartData(patient_id: Long, start_date: String) = withRepoContext {
        getResp(api.historyChart(patient_id, authenticator.getLoginUser().authToken, start_date)).result
    }

    suspend fun smsFastCodeLogin(cellphone:String, code:String, organizationInvitationCode:String?) = withRepoContext{
        // Like normalFastLogin: a raw response, force fixed to false, and no local login.
        api.verificationCodeLogin(ReqResetCodeLogin(cellphone, code, organizationInvitationCode, false))
    }

    suspend fun smsCodeLogin(cellphone:String, code:String, organizationInvitationCode:String?, force:Boolean?){
        withRepoContext{
            val resp = getResp(api.verificationCodeLogin(ReqResetCodeLogin(cellphone, code, organizationInvitationCode, force)))
            // A result missing userId or authToken throws NullPointerException here.
            loginUserByToken(resp.result.userId!!, resp.result.authToken!!)
        }
    }

    /**
     * Logs in with fixed id 10 and a fixed token; loginUserByToken still sends that token to
     * getUserInfo, so the server decides the outcome.
     */
    suspend fun smsCodeLoginTest(){
        withRepoContext{
            loginUserByToken(10, "TEST_AUTH_TOKEN")
        }
    }

    suspend fun sendSMSVerifyCode(cellphone:String){
        withRepoContext{
            getResp(api.sendSMSVerifyCode(cellphone))
        }
    }


    suspend fun wechatLogin():Boolean = withRepoContext {
        // Only hands an auth request to the WeChat SDK and returns whether sendReq accepted it; no
        // server call or login happens here.
        return@withRepoContext  wxApi.sendReq(SendAuth.Req().also {
            it.scope = "snsapi_userinfo"
            it.state = "aeye_login"
        })
    }

    @Throws(AppError.NeedBindPhone::class)
    suspend fun loginUserByToken(id:Long, token:String) = withRepoContext{
        Timber.d("login with token")
        val userInfo = getResp( api.getUserInfo(token)).result
        Timber.d("server return user: %s", userInfo)
        // Name falls back from name to cellphone to "HelloAEye"; for example, name null and
        // cellphone "13800000000" gives "13800000000".
        val name = userInfo.name ?: userInfo.cellphone ?: "HelloAEye"
        if(userInfo.cellphone == null){
            throw (AppError.NeedBindPhone)
        }
        // loginAccount must run before the follow-up refreshes, because they read
        // authenticator.getLoginUser().authToken. The cellphone null check above makes the !! here
        // hold.
        authenticator.loginAccount(userInfo.id, name, token, userInfo.cellphone!!)
        authenticator.getLoginUser()?.let {
            it.avatar = userInfo.avatar
            it.busLogo = userInfo.busLogo
            it.organizationInvitationCode = userInfo.organizationInvitationCode
            it.organizationName = userInfo.organizationName
            it.isBindWithWeChat = userInfo.bindWeChat
            it.isBindWithGlass = userInfo.bindGlass
        }
        // Each refresh sends its own request: refreshUserInfo fetches the profile a second time,
        // and refreshUserTabData and initListData each call getUserTabScreen.
        refreshUserInfo()
        refreshUserTabData()
        initListData()
        return@withRepoContext true
    }

    suspend fun refreshUserInfo() = withRepoContext {
        // With no logged-in user getLoginUser throws NotLogin before any request.
        val loggedInUser = authenticator.getLoginUser() ?: return@withRepoContext
        val serverUser = getResp(api.getUserInfo(loggedInUser.authToken)).result
        // Uses the same name fallback as loginUserByToken, so a server user with no name keeps the
        // cellphone as the account name.
        val name = serverUser.name ?: serverUser.cellphone ?: "HelloAEye"
        loggedInUser.avatar = serverUser.avatar
        loggedInUser.busLogo = serverUser.busLogo
        loggedInUser.organizationInvitationCode = serverUser.organizationInvitationCode
        loggedInUser.organizationName = serverUser.organizationName
        loggedInUser.isBindWithWeChat = serverUser.bindWeChat
        loggedInUser.isBindWithGlass = serverUser.bindGlass
        // renameUser is called only when the name actually changed, and last: the renamed account
        // keeps this data, while loggedInUser still points at the old name.
        if (name != loggedInUser.name) {
            authenticator.renameUser(name)
        }
    }

    suspend fun bindGlass(glassId:String) = withRepoContext {
        // The local glass flag is set only after getResp returns, so a failed bind leaves it
        // unchanged.
        val authToken = authenticator.getLoginUser().authToken
        getResp(api.bindGlass(ReqBindGlass(authToken, glassId)))
        authenticator.getLoginUser().isBindWithGlass = true
    }

    /**
     * The request carries its own fields; the following refreshUserInfo pulls the saved state
     * back, including a possible rename.
     */
    suspend fun updateUserInfo(req:ReqUpdateUserInfo) = withRepoContext{
        getResp(api.updateUserInfo(req))
        refreshUserInfo()
        return@withRepoContext true
    }

    suspend fun refreshUserTabData() {
        withRepoContext {
            val userToken = authenticator.getLoginUser().authToken
            val resp = getResp(api.getUserTabScreen(userToken))
            // Only signInDays is taken from the tab screen here; initListData fetches the same
            // screen for the profiles.
            authenticator.getLoginUser().signInDays = resp.result.user.signin_day
        }
    }

    suspend fun initListData() = withRepoContext{
        val userToken = authenticator.getLoginUser().authToken
        val userObj = getResp(api.getUserTabScreen(userToken))
        // Stores the profiles list from the tab screen in the local cache.
        apiCacheDAO.cacheUserProfiles(userObj.result.profiles)
    }

    /**
     * Returns the Qiniu key of the uploaded image. The user profile is not updated here.
     */
    suspend fun uploadAvatar(uri:Uri) = withRepoContext {
        //1. 获取七牛Token
        val uploadToken = getResp(api.getUploadImageToken("test")).result
        //2. 上传头像
        suspendCoroutine<String?> {
            // Key is the token's key prefix plus the current milliseconds; prefix "u1" at 1234 ms
            // gives "u1/avatar/1234.png".
            val uploadKey = "${uploadToken?.key}/avatar/${System.currentTimeMillis()}.png"
            // The whole image is read into memory before put; a null stream from openInputStream
            // throws NullPointerException before any upload.
            uploadManager.put(appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }, uploadKey, uploadToken?.token,
                { key, info, response ->
                    Timber.d("提交给七牛完毕:${info}, resp: ${response.toString()}, key: $key")
                    if(info.isOK){
                        // Resumes with the key built above, not the key reported to the callback.
                        it.resume(uploadKey)
                    }else{
                        it.resumeWithException(RuntimeException("上传头像失败: ${info.error}"))
                    }
                },null)
        }
    }

    suspend fun getHomeFrontPage(id: Long) = withRepoContext {
        getResp(api.getHomeFrontPage(authenticator.getLoginUser().authToken, id)).result
    }

    suspend fun updateApp(versionName: String) = withRepoContext {
        // updateApp and updatePadApp share one endpoint and differ only in the platform string
        // "android" or "pad".
        getResp(api.updateApp(authenticator.getLoginUser().authToken, "android", version_number=versionName)).result
    }

    suspend fun updatePadApp(versionName: String) = withRepoContext {
        getResp(api.updateApp(authenticator.getLoginUser().authToken, "pad", version_number=versionName)).result
    }

    suspend fun devicePeplay(req: ReqDevRep, apiKey:String) = withRepoContext {
        // Authenticates with the given apiKey instead of the login token, so it works without a
        // logged-in user.
        getResp(api.devicePeplay(req, apiKey))
    }

    suspend fun markTrainingCompleted(id: Long) = withRepoContext {
        getResp(api.markTrainingCompleted(id, authenticator.getLoginUser().authToken))
    }

    suspend fun getPadUserData(id: String, apiKey: String) = withRepoContext {
        // Also keyed by apiKey and a string id rather than the login user's token.
        getResp(api.getUserData(id, apiKey)).result
    }
}
