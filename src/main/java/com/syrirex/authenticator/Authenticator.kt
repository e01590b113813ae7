/*
 * Wraps AccountManager around a single account of type com.syrirex. Login state is read from that
 * one account. loginAccount replaces every existing account with a new one that holds the token,
 * phone and id, and removal invalidates the token before deleting the account. Callback-based
 * AccountManager calls become suspend functions through suspendCoroutine. Their callbacks run on a
 * private HandlerThread that is started in init.
 */
package com.syrirex.authenticator

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Patterns
import com.syrirex.common.AppError
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

private const val AUTH_TYPE = "com.syrirex"
private const val AUTH_TOKEN_TYPE = "HelloAEye"

/**
 * HelloAEye
 * Class contains implementation to communicate with the Authenticator
 */
class Authenticator(
        private val am: AccountManager
) {

    /**
     * Background thread on which AccountManager callbacks run, so suspended callers are resumed
     * from this thread rather than the main thread.
     */
    private val handlerThread: HandlerThread = HandlerThread("HelloAEye Account Manager")
    /**
     * Lazy because a looper exists only after init has started the thread; reading looper waits
     * until it is ready.
     */
    private val handler: Handler by lazy { Handler(handlerThread.looper) }

    init {
        handlerThread.start()
    }

    fun isLogin(): Boolean {
        // Logged in means exactly one account of this type plus a stored phone that matches
        // Patterns.PHONE, so zero accounts or two accounts give false.
        return getCurrentAccount() != null && Patterns.PHONE.matcher(getLoginUser().phone).matches()
    }

    fun getLoginUser(): LoginUser {
        return LoginUser(am, getCurrentAccount() ?: throw AppError.NotLogin)
    }

    private fun getCurrentAccount(): Account? {
        // singleOrNull yields null both when no account exists and when more than one does, so
        // duplicate accounts read as logged out.
        return am.getAccountsByType(AUTH_TYPE).singleOrNull()
    }

    private suspend fun remove(account: Account) = suspendCoroutine<Boolean> { continuation ->
        Timber.d("remove account: $account")
        // Invalidated before removal, while the account can still be read for its token.
        am.invalidateAuthToken(AUTH_TYPE, LoginUser(am, account).authToken)
        // From API 22 removal is synchronous and always resumes true; older versions resume from
        // the callback on the handler thread, true only when the future finished with a true
        // result, false when it was cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            am.removeAccountExplicitly(account)
            continuation.resume(true)
        } else {
            am.removeAccount(account, AccountManagerCallback {
                if (it.isDone && it.result) {
                    continuation.resume(true)
                    return@AccountManagerCallback
                }

                if (it.isCancelled) continuation.resume(false)
            }, handler)
        }
    }

    /**
     * Resumes false when there is no current account; on API 21 and above the result comes from
     * the renameAccount callback.
     */
    suspend fun renameUser(newName: String) = suspendCoroutine<Boolean> { continuation ->
        getCurrentAccount()?.let { oldAccount ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                am.renameAccount(oldAccount, newName, {
                    if (it.isDone) continuation.resume(true)
                    else if (it.isCancelled) continuation.resume(false)
                }, handler)
            } else {
                val id = getLoginUser().id
                val authToken = getLoginUser().authToken
                val phone = getLoginUser().phone
                val work: suspend () -> Unit = {
                    remove(oldAccount)
                    loginAccount(id, newName, authToken, phone)
                }
                continuation.resume(true)
            }
        } ?: continuation.resume(false)
    }

    suspend fun logout() {
        // When isLogin is false, for example an account whose phone does not match, nothing is
        // removed.
        if (!isLogin()) return
        getCurrentAccount()?.let { remove(it) }
    }

    fun startLoginProcess(activity: Activity, isRegister: Boolean = false) {
        val options = Bundle().apply {
            putBoolean(AuthenticatorService.OPTION_IS_REGISTER, isRegister)
        }
        // Passing the activity lets AccountManager start the login screen that
        // AuthenticatorService returns for this account type and options.
        am.addAccount(AUTH_TYPE, AUTH_TOKEN_TYPE, null, options, activity, {
            if (!it.isCancelled && it.isDone) {
            }
        }, handler)
    }

    suspend fun loginAccount(id: Long, name: String, authToken: String, phone: String) {
        // A blank token throws BindPhoneNeedAuthToken before any account is touched; an empty
        // phone throws NeedBindPhone.
        if (!authToken.isEmpty() && !authToken.isBlank()) {
            if (phone.isEmpty()) throw AppError.NeedBindPhone

            Timber.d("login account: $name, $phone")
            val existAccounts = am.getAccountsByType(AUTH_TYPE)
            Timber.d("we got ${existAccounts.size} account for our application. delete them...")
            // Every old account is removed first, so getCurrentAccount, and getLoginUser through
            // it, resolves to the single new account below.
            am.getAccountsByType(AUTH_TYPE).forEach { remove(it) }
            Account(name, AUTH_TYPE).apply {
                // Added with an empty password and no user data; phone and id are then written
                // through getLoginUser, which needs this account to already exist.
                am.addAccountExplicitly(this, "", Bundle())
                am.setAuthToken(this, AUTH_TOKEN_TYPE, authToken)
                getLoginUser().phone = phone
                getLoginUser().id = id
                Timber.d("user login success")
            }
        } else {
            throw AppError.BindPhoneNeedAuthToken
        }
    }

}
