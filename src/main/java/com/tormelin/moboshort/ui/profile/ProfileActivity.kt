/*
 * Shows the signed-in user's avatar, nickname and account read from CDAccountManager, and runs the
 * avatar change flow: a bottom sheet offers camera or gallery, the chosen image goes through a
 * square UCrop step, and the cropped file is handed to ProfileViewModel.uploadAvatar with a
 * progress dialog shown. Outcomes come back through viewModel.resultLiveData, where a Success asks
 * the view model to refresh user info. A "userInfoUpdate" event on LiveEventBus redraws the views.
 * Permission and activity results are routed by the private request codes at the bottom. cameraUri
 * and cameraFile carry state from openCamera to onActivityResult.
 */
package com.tormelin.moboshort.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import com.tormelin.component.permission.PermissionUtil
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.PhotoUriUtil
import com.tormelin.moboshort.core.util.StorageUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.widget.CommonAlertDialog
import com.tormelin.moboshort.ui.widget.RoundCornerImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.yalantis.ucrop.UCrop
import java.io.File

/** 
 * 用户信息界面：展示个人信息，修改昵称/头像
 * */
class ProfileActivity : BaseBizActivity(), View.OnClickListener {

    private lateinit var modifyNicknameBtn: LinearLayout
    private lateinit var modifyAvatarBtn: LinearLayout
    private lateinit var backButton: ImageView
    private lateinit var avatarView: RoundCornerImageView
    private lateinit var nicknameView: TextView
    private lateinit var accountView: TextView

    private lateinit var rootView: View

    /**
     * Built on first access, normally the first tap on modifyAvatarBtn, then reused. Its three
     * option views send clicks to this activity's onClick.
     */
    val avatarDialog by lazy { createAvatarDialog() }
    private val progressDialog by lazy { createProgressDialog() }
    private val viewModel by lazy { createViewModel() }

    companion object {
        /**
         * A null context is ignored, so callers holding a nullable context can call this without
         * checking.
         */
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, ProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)
        getSystemBar().setLightSystemBar()

        initViews()
        observeViewModel()
        showUserInfo()
    }

    override fun onDestroy() {
        progressDialog.dismiss()
        // Detaches the insets listener set up in initViews before the view goes away.
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    /**
     * Runs on every return to the foreground, such as after ModifyNicknameActivity or the crop
     * screen closes, so the shown info can be brought up to date.
     */
    override fun onResume() {
        viewModel.refreshUserInfo()
        super.onResume()
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)

        modifyAvatarBtn = findViewById(R.id.modifyAvatarBtn)
        modifyAvatarBtn.setOnClickListener(this)
        modifyNicknameBtn = findViewById(R.id.modifyNicknameBtn)
        modifyNicknameBtn.setOnClickListener(this)

        backButton = findViewById(R.id.backBtn)
        backButton.setOnClickListener(this)

        avatarView = findViewById(R.id.avatarView)
        nicknameView = findViewById(R.id.nicknameView)
        accountView = findViewById(R.id.accountView)

        // Only the top and bottom padding follow the safe insets. Left and right keep the view's
        // current padding, so content clears the status and navigation bars.
        rootView.doOnApplyWindowInsets { compat: WindowInsetsCompat, pad: InitialPadding, mar: InitialMargin ->
            rootView.apply {
                val top = compat.getTopSafeInsets().top
                val bottom = compat.getBottomSafeInsets().bottom
                setPadding(paddingLeft, top, paddingRight, bottom)
            }
        }
    }

    private fun observeViewModel() {
        // The observer is bound to this activity's lifecycle. showUserInfo reads CDAccountManager
        // again instead of using any event payload.
        LiveEventBus
            .get<Unit>("userInfoUpdate")
            .observe(this) {
                showUserInfo()
            }

        // Every result closes the progress dialog opened before an upload. A non-blank message is
        // toasted whether or not the result succeeded. Only ViewResult.Success triggers a refresh.
        viewModel.resultLiveData.observe(this) { result ->
            progressDialog.dismiss()
            if (!result.message.isNullOrBlank()) {
                ToastUtil.showToast(result.message)
            }
            if (result is ViewResult.Success) {
                viewModel.refreshUserInfo()
            }
        }
    }

    private fun createProgressDialog(): SimpleProgressDialog = SimpleProgressDialog(this)

    private fun createViewModel(): ProfileViewModel {
        return getViewModel(ProfileViewModel::class.java)
    }

    private fun createAvatarDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(this, R.style.SeriesDetailDialog)
        val view = layoutInflater.inflate(R.layout.profile_choose_avatar_dialog, null)
        view.findViewById<TextView>(R.id.chooseAvatarFromCameraView).setOnClickListener(this)
        view.findViewById<TextView>(R.id.chooseAvatarFromGalleryView).setOnClickListener(this)
        view.findViewById<TextView>(R.id.chooseAvatarCloseView).setOnClickListener(this)
        dialog.setContentView(view)
        return dialog
    }

    /**
     * Read only by the UPLOAD_PENDING_AVATAR branch, which uploads it once and then sets it back
     * to null.
     */
    private var pendingUri: Uri? = null
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results from any request stop here without further handling.
        if (resultCode != Activity.RESULT_OK) return

        when(requestCode) {
            // The crop output is the file created by createCropFile, and this is where the upload
            // starts.
            UCrop.REQUEST_CROP -> {
                data?.let {
                    val resultUri = UCrop.getOutput(it)
                    progressDialog.show()
                    viewModel.uploadAvatar(contentResolver, resultUri)
                }
            }
            CHOOSE_AVATAR_FROM_GALLERY -> {
                if (data != null && data.data != null) {
                    try {
                        // On Q and above the picked content URI goes straight to the cropper.
                        // Below Q it is turned into a file path and wrapped again. On N and above
                        // that uses a FileProvider URI with authority packageName +
                        // ".fileProvider", and on older versions a plain file URI. A null path
                        // drops the pick without any message.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startCrop(data.data!!)
                        } else {
                            val filePath: String? =
                                PhotoUriUtil.getRealPathFromUri(this, data.data)
                            if (filePath != null) {
                                startCrop(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        FileProvider.getUriForFile(
                                            this,
                                            packageName + ".fileProvider",
                                            File(filePath)
                                        )
                                    } else {
                                        Uri.fromFile(File(filePath))
                                    }
                                )
                            }
                        }
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                    }
                }
            }
            // The camera wrote the photo to cameraUri through EXTRA_OUTPUT, so the returned intent
            // is not read. Both fields are cleared so a later result cannot reuse them.
            CHOOSE_AVATAR_FROM_CAMERA -> {
                if (cameraUri != null) {
                    startCrop(cameraUri!!)
                }
                cameraUri = null
                cameraFile = null
            }
            UPLOAD_PENDING_AVATAR -> {
                if (pendingUri != null) {
                    progressDialog.show()
                    viewModel.uploadAvatar(contentResolver, pendingUri)
                    pendingUri = null
                }
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            REQUEST_CAMERA -> {
                if (PermissionUtil.verifyPermissions(*grantResults)) {
                    openCamera()
                } else {
                    // On denial a dialog is shown whose confirm action opens this app's system
                    // details page, where camera access can be granted by hand.
                    CommonAlertDialog(this, CommonAlertDialog.Style(getString(R.string.request_camera_content), getString(R.string.permission_title), confirmText = getString(R.string.go_to_setting)), {
                        Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val packageName: String = this@ProfileActivity.packageName
                            putExtra("package", packageName)
                            data = Uri.fromParts("package", packageName, null)
                        }.let(::startActivity)
                    }).show()
                }
            }
            // Reached only below Q, because pickFromGallery skips the request on Q and above.
            REQUEST_EXTERNAL_STORAGE_PERMISSION_INVOKE_GALLERY -> {
                if (PermissionUtil.verifyPermissions(*grantResults)) {
                    startGalleryIntent()
                } else {
                    ToastUtil.showToast(R.string.request_permission_failed)
                }
            }
            else -> {}
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.modifyAvatarBtn -> {
                avatarDialog.show()
            }
            R.id.modifyNicknameBtn -> ModifyNicknameActivity.start(this)
            R.id.backBtn -> finish()
            // Each avatar option closes the sheet before starting its flow, so the sheet is not
            // left behind the camera or gallery screen.
            R.id.chooseAvatarCloseView -> avatarDialog.dismiss()
            R.id.chooseAvatarFromCameraView -> {
                avatarDialog.dismiss()
                takePhotoWithPermission()
            }
            R.id.chooseAvatarFromGalleryView -> {
                avatarDialog.dismiss()
                pickFromGallery()
            }
        }
    }

    /**
     * Fills the views from CDAccountManager.userInfo rather than from the view model, so it shows
     * whatever the account manager holds at that moment.
     */
    fun showUserInfo() {
        val userInfo = CDAccountManager.userInfo
        avatarView.loadImage(userInfo.avatar)
        nicknameView.text = userInfo.nickname
        accountView.text = userInfo.account
    }

    private var cameraUri: Uri? = null
    private var cameraFile: File? = null
    /**
     * The photo file sits in the crop directory beside cropped_avatar.jpg and has a fixed name, so
     * each capture overwrites the last one. The grant flags let the camera app write to the
     * FileProvider URI.
     */
    fun openCamera() {
        try {
            cameraFile = File(createCropFile().parentFile, "camera_avatar.jpg")
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraUri =
                    FileProvider.getUriForFile(this, packageName + ".fileProvider", cameraFile!!)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } else {
                cameraUri = Uri.fromFile(cameraFile)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            startActivityForResult(intent, CHOOSE_AVATAR_FROM_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pickFromGallery() {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Q and above open the picker without asking for READ_EXTERNAL_STORAGE. Below Q the
        // permission result returns under REQUEST_EXTERNAL_STORAGE_PERMISSION_INVOKE_GALLERY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtil.hasSelfPermissions(this, *permissions)) {
            startGalleryIntent()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_EXTERNAL_STORAGE_PERMISSION_INVOKE_GALLERY)
        }
    }
    
    fun takePhotoWithPermission() {
        // Up to S_V2 the storage permissions are requested together with CAMERA. Newer versions
        // ask for CAMERA alone. All requested permissions must be held to skip the request.
        val premissions = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) else {
            arrayOf(
                Manifest.permission.CAMERA,
            )
        }
        if (PermissionUtil.hasSelfPermissions(this, *premissions)) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(this, premissions, REQUEST_CAMERA)
        }
    }
    
    /**
     * Locks a 1:1 aspect ratio and caps the result at 360 by 360 pixels. The destination is always
     * the same file, so every crop replaces the previous one. UCrop returns to onActivityResult
     * with UCrop.REQUEST_CROP.
     */
    fun startCrop(uri: Uri) {
        val sourceUri = uri
        val file = createCropFile()
        val destUri = Uri.fromFile(file)
        
        val ucrop = UCrop.of(sourceUri, destUri)
        ucrop.withAspectRatio(1f, 1f)
        ucrop.withMaxResultSize(360, 360)
        ucrop.start(this)
    }

    /**
     * Creates the crop directory under the app storage path if needed, without checking whether
     * that worked, and returns the same file path on every call. openCamera uses only its parent
     * directory.
     */
    fun createCropFile(): File {
        val path = StorageUtil.getAppStoragePath(this)
        val dir = "${path}/crop/"
        File(dir).mkdirs()
        return File("${dir}cropped_avatar.jpg")
    }

    /**
     * The picker is limited to image types from external media. If no activity can handle the
     * intent, the exception is logged and nothing is shown.
     */
    private fun startGalleryIntent() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, CHOOSE_AVATAR_FROM_GALLERY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Permission request codes are kept apart from the activity result codes below, so each callback's
 * when block can tell its flows apart.
 */
private const val REQUEST_CAMERA = 1
private const val REQUEST_EXTERNAL_STORAGE_PERMISSION_INVOKE_GALLERY = 2

private const val CHOOSE_AVATAR_FROM_CAMERA = 11
private const val CHOOSE_AVATAR_FROM_GALLERY = 12
private const val UPLOAD_PENDING_AVATAR = 13
