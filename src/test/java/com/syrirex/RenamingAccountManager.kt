/*
 * Gives Robolectric's account manager a working renameAccount, so code that renames an account and
 * waits for its callback can run in tests. The account manager's private maps and its account list
 * are changed in place, and the callback is posted with a future that has already finished.
 */
package com.syrirex

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import java.util.concurrent.TimeUnit

/**
 * Robolectric's account manager has no renameAccount (Authenticator.renameUser would wait forever): this one
 * moves the account's password, data and tokens to the new name and calls back, as Android does.
 */
@Implements(AccountManager::class)
class RenamingAccountManager : ShadowAccountManager() {
    @Implementation
    protected fun renameAccount(account: Account, newName: String, callback: AccountManagerCallback<Account>?, handler: Handler?): AccountManagerFuture<Account> {
        val renamed = Account(newName, account.type)
        // Reads ShadowAccountManager's private fields by their names through reflection, so it
        // depends on those names existing in the Robolectric version in use.
        fun <T> field(name: String) = ShadowAccountManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
        for (name in listOf("authTokens", "userData", "passwords")) {
            val byAccount = field<MutableMap<Account, Any?>>(name)
            // remove returns null when the old account had no entry in that map, and then nothing
            // is added under the new name.
            byAccount.remove(account)?.let { byAccount[renamed] = it }
        }
        field<MutableList<Account>>("accounts").replaceAll { if (it == account) renamed else it }
        val future = object : AccountManagerFuture<Account> {
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun getResult() = renamed
            override fun getResult(timeout: Long, unit: TimeUnit?) = renamed
        }
        (handler ?: Handler(Looper.getMainLooper())).post { callback?.run(future) }
        // The returned future is already done, so getResult gives the renamed account without
        // blocking.
        return future
    }
}
