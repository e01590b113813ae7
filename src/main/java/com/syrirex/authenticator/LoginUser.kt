/*
 * Exposes one account's stored user data as typed properties. Each getter reads and each setter
 * writes a string value in AccountManager under a fixed key, so nothing is cached and every read
 * sees the latest write. Numbers and flags are kept as decimal or true/false strings and parsed on
 * read. The auth token is only peeked from the cache, never fetched.
 */
package com.syrirex.authenticator

import android.accounts.Account
import android.accounts.AccountManager

class LoginUser(private val am: AccountManager, private val account: Account) {

    val name: String
        get() = account.name

    // An invalidated or never stored token reads as "".
    val authToken: String
        get() = am.peekAuthToken(account, AUTH_TOKEN_TYPE) ?: ""

    var phone: String
        get() = try {
            am.getUserData(account, KEY_PHONE)
        } catch (e: Exception) {
            ""
        }
        set(value) {
            am.setUserData(account, KEY_PHONE, value)
        }

    /**
     * Stored as a decimal string, e.g. 1024 is written as "1024" and parsed back to 1024L on read;
     * signInDays works the same way.
     */
    var id: Long
        get() = am.getUserData(account, KEY_ID).toLong()
        set(value) {
            am.setUserData(account, KEY_ID, value.toString())
        }

    /**
     * The nullable properties return null for a key that was never set.
     */
    var avatar: String?
        get() = am.getUserData(account, KEY_AVATAR)
        set(value) {
            am.setUserData(account, KEY_AVATAR, value)
        }

    var busLogo: String?
        get() = am.getUserData(account, KEY_FIRM_LOGO)
        set(value) {
            am.setUserData(account, KEY_FIRM_LOGO, value)
        }

    var organizationInvitationCode: String?
        get() = am.getUserData(account, KEY_O_R_CODE)
        set(value) {
            am.setUserData(account, KEY_O_R_CODE, value)
        }

    var organizationName: String?
        get() = am.getUserData(account, KEY_O_NAME)
        set(value) {
            am.setUserData(account, KEY_O_NAME, value)
        }

    var signInDays: Int
        get() = am.getUserData(account, KEY_SIGN_IN_DAYS).toInt()
        set(value) {
            am.setUserData(account, KEY_SIGN_IN_DAYS, value.toString())
        }

    /**
     * A missing value reads as false; toBoolean accepts "true" in any letter case and treats every
     * other string as false.
     */
    var isBindWithWeChat: Boolean
        get() {
            val value = am.getUserData(account, KEY_IS_BIND_WITH_WECHAT)
            return value?.toBoolean() ?: false
        }
        set(value) {
            am.setUserData(account, KEY_IS_BIND_WITH_WECHAT, value.toString())
        }

    var isBindWithGlass: Boolean
        get() {
            val value = am.getUserData(account, KEY_IS_BIND_WITH_GLASS)
            return value?.toBoolean() ?: false
        }
        set(value) {
            am.setUserData(account, KEY_IS_BIND_WITH_GLASS, value.toString())
        }


    companion object {

        /**
         * peekAuthToken returns only a token cached under this exact type.
         */
        private const val AUTH_TOKEN_TYPE = "HelloAEye"

        private const val KEY_PHONE = "phone"
        private const val KEY_ID = "id"
        private const val KEY_O_R_CODE = "organization invitation code"
        private const val KEY_O_NAME = "organization name"
        private const val KEY_SIGN_IN_DAYS = "sign in days"
        private const val KEY_IS_BIND_WITH_WECHAT = "is bind with wechat"
        private const val KEY_IS_BIND_WITH_GLASS = "is bind with glass"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_FIRM_LOGO = "firm logo"
        private const val KEY_E_SIZE_COEFFICIENT = "e size coefficient"

    }
}
