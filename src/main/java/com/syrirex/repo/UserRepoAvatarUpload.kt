package com.syrirex.repo

import android.net.Uri

import com.syrirex.common.qiNiuAvatarKey
import com.syrirex.common.uploadAvatar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The key is built on the caller's context; only the upload itself runs on the main dispatcher.
internal suspend fun UserRepo.uploadAvatar(uri: Uri) =
        qiNiuAvatarKey(authenticator.getLoginUser().authToken).let { avatarKey ->
            withContext(Dispatchers.Main) {
                // The receiver is the UploadManager, so this calls the com.syrirex.common function.
                uploadManager.uploadAvatar(
                        appContext,
                        uri,
                        avatarKey
                )
            }
        }
