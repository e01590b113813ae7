/*
 * Exposes an AbstractAccountAuthenticator through a bound Service so that AccountManager can serve
 * account type com.syrirex. An add-account request for that type answers with an Intent for
 * LoginActivity, carrying the register flag that Authenticator.startLoginProcess puts in the
 * options; other requests are only logged.
 */
package com.syrirex.authenticator

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.syrirex.R
import com.syrirex.ui.mobile.activities.LoginActivity
import timber.log.Timber

private const val AUTH_TYPE = "com.syrirex"

/**
 * Authenticator for account type "com.syrirex"; only addAccount returns content, every other
 * operation returns an empty Bundle.
 */
class AuthenticatorService : Service() {
    companion object {
        /**
         * Key used both in the options Bundle built by Authenticator.startLoginProcess and as the
         * extra on the LoginActivity intent.
         */
        const val OPTION_IS_REGISTER = "is register"
    }

    /**
     * Each bind builds a new authenticator instance and returns its binder.
     */
    override fun onBind(intent: Intent?): IBinder = object : AbstractAccountAuthenticator(this) {
        override fun getAuthTokenLabel(authTokenType: String?): String {
            Timber.d("getAuthTokenLabel")
            // The label is the app name for every token type.
            return getString(R.string.app_name)
        }

        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle {
            Timber.d("confirmCredentials")
            return Bundle()
        }

        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle {
            Timber.d("updateCredentials")
            return Bundle()
        }

        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle {
            Timber.d("peekAuthToken")
            return Bundle()
        }

        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle {
            Timber.d("hasFeatures")
            return Bundle()
        }

        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle {
            Timber.d("editProperties")
            return Bundle()
        }

        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle {
            Timber.d("addAccount")

            val bundle = Bundle()

            // A different account type or missing options leaves the bundle empty, so no activity
            // is started.
            if (accountType?.equals(AUTH_TYPE) == true && options != null) {
                val isRegister = options.getBoolean(OPTION_IS_REGISTER, false)

                val i = Intent(this@AuthenticatorService, LoginActivity::class.java).apply {
                    putExtra(OPTION_IS_REGISTER, isRegister)
                    // The response is forwarded only for login; a registration intent carries just
                    // the flag.
                    if (!isRegister) putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                }

                // Returning the intent under KEY_INTENT makes AccountManager launch LoginActivity
                // instead of completing the request here.
                bundle.putParcelable(AccountManager.KEY_INTENT, i)
            }

            return bundle
        }

    }.iBinder
}
