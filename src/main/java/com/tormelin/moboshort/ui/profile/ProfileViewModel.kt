/*
 * Runs every account change on the IO dispatcher and posts its outcome to one of two live data:
 * resultLiveData for the avatar and nicknameResult for the nickname. The avatar path is a chain of
 * three steps: read the picture, upload it, and save the returned URL to the account. The first
 * failing step ends the chain with an Error.
 */
package com.tormelin.moboshort.ui.profile

import android.content.ContentResolver
import android.net.Uri
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.repository.UserRepository

/**
 * The profile's changes: a new avatar (the picture is uploaded, then its URL saved to the
 * account) and a new nickname, each answered with the server's message.
 */
class ProfileViewModel : BaseViewModel() {

    /**
     * Outcome of an avatar change. An Error with no message means the picture could not be read.
     */
    val resultLiveData = MutableUnPeekLiveData<ViewResult<Unit>>()
    val nicknameResult = MutableUnPeekLiveData<ViewResult<Unit>>()

    fun refreshUserInfo() {
        launchOnIO {
            CDAccountManager.refreshUserInfo()
        }
    }

    /**
     * The whole picture is read into memory. A null uri, a stream that does not open, or any read
     * exception all leave bytes null.
     */
    fun uploadAvatar(contentResolver: ContentResolver, uri: Uri?) {
        launchOnIO {
            val bytes = try {
                uri?.let { contentResolver.openInputStream(it)?.use { input -> input.readBytes() } }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (bytes == null) {
                resultLiveData.postValue(ViewResult.Error())
                return@launchOnIO
            }
            // A failed upload, or one whose pic URL is null or blank, posts the upload's message
            // and leaves the account untouched.
            val upload = UserRepository.getInstance().uploadFile(bytes)
            val pic = upload.data?.pic
            if (!upload.isSuccess || pic.isNullOrBlank()) {
                resultLiveData.postValue(ViewResult.Error(message = upload.message))
                return@launchOnIO
            }
            // Only the uploaded URL is saved, and no user-info refresh follows it, unlike the
            // nickname path.
            val response = CDAccountManager.uploadUserInfo(avatar = pic)
            resultLiveData.postValue(
                if (response.isSuccess) ViewResult.Success(Unit, response.message) else ViewResult.Error(message = response.message)
            )
        }
    }

    fun updateNickname(nickname: String) {
        launchOnIO {
            // On success the user info is refreshed before the success is posted, so observers act
            // after the account holds the new name.
            val response = CDAccountManager.uploadUserInfo(username = nickname)
            if (response.isSuccess) {
                CDAccountManager.refreshUserInfo()
                nicknameResult.postValue(ViewResult.Success(Unit, response.message))
            } else {
                nicknameResult.postValue(ViewResult.Error(message = response.message))
            }
        }
    }
}
