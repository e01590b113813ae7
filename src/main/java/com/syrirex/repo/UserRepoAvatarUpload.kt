package com.syrirex.repo

import android.net.Uri

import com.syrirex.common.qiNiuAvatarKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The key is built on the caller's context; only the upload itself runs on the main dispatcher.
internal suspend fun UserRepo.uploadAvatar(uri: Uri) =
        qiNiuAvatarKey(authenticator.loginUser.authToken).let { avatarKey ->
            withContext(Dispatchers.Main) {
                // Qualified because this extension is also named uploadAvatar; the call targets
                // the com.syrirex.common function.
                com.syrirex.common.uploadAvatar(
                        uploadManager,
                        appContext,
                        uri,
                        avatarKey
                )
            }
        }
