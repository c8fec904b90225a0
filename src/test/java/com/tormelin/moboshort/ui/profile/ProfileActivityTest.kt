/*
 * Checks that profile changes reach the server and come back to the screens. In the first test a
 * nickname saved from ModifyNicknameActivity updates the server account and the ProfileActivity
 * that is already open. In the second test a picture goes through startCrop and UCropActivity. The
 * crop result is handed back to the profile, and the upload must become the avatar on both the
 * server and CDAccountManager.userInfo.
 */
package com.tormelin.moboshort.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile's changes reach the server, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    /**
     * Polls the shared waitUntil until the condition holds, labelled "the condition" when it
     * fails.
     */
    private fun waitUntil(condition: () -> Boolean) = com.tormelin.moboshort.waitUntil("the condition", done = condition)

    @Test
    fun aNewNicknameReachesTheServerAndTheProfile() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        // The profile is built before the nickname screen and stays alive, so the check at the end
        // shows that it refreshed after a change made on another screen.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()

        val controller = Robolectric.buildActivity(ModifyNicknameActivity::class.java).setup()
        controller.get().findViewById<EditText>(R.id.nicknameView).setText("Night Owl")
        controller.get().findViewById<TextView>(R.id.confirmBtn).performClick()
        // The nickname screen finishes itself after the save, so isFinishing marks that the
        // request finished before the server account is read.
        waitUntil { controller.get().isFinishing }

        assertTrue(controller.get().isFinishing)
        assertEquals("Night Owl", account.nickName)
        waitUntil { profile.get().findViewById<TextView>(R.id.nicknameView).text == "Night Owl" }
        assertEquals("Night Owl", profile.get().findViewById<TextView>(R.id.nicknameView).text.toString())
    }

    @Test
    fun aCroppedPictureIsUploadedAndBecomesTheAvatar() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // A real 800×600 PNG is written to the cache directory so UCrop has an image file to open
        // and crop.
        val picture = File(activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        activity.startCrop(Uri.fromFile(picture))
        // startCrop must launch UCrop for a result with UCrop.REQUEST_CROP, and its intent is
        // reused to build the crop screen.
        val cropRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, cropRequest.requestCode)
        // Only create() runs on UCropActivity. Its result code and intent are read from its shadow
        // and fed back through receiveResult, as the system would deliver the activity result to
        // the profile.
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest.intent).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(activity).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // the result reaches the screen, which refreshes the account
        waitUntil { account.avatarUrl != null && CDAccountManager.userInfo.avatar == account.avatarUrl }

        // Exactly one upload must exist, and it must hold bytes. The avatar url is the server's
        // baseUrl, then "upload/", then that upload's key.
        val upload = server.state.uploads.entries.single()
        assertTrue(upload.value.isNotEmpty())
        assertEquals(server.baseUrl + "upload/" + upload.key, account.avatarUrl)
        assertEquals(account.avatarUrl, CDAccountManager.userInfo.avatar)
    }
}
