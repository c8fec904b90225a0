package com.tormelin.moboshort.ui.splash

import androidx.lifecycle.MutableLiveData
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.cache.SharedPrefsHelper
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.util.GsonUtil
import com.tormelin.moboshort.model.LocalSplashAD
import com.tormelin.moboshort.model.OpenScreenApiEntity
import com.tormelin.moboshort.repository.PayRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The open-screen advert of the splash. prepare() reads the one kept from the last start;
 * loadSplashAd() asks the server for the current one (the request needs the logged-in account),
 * keeps it with its image file, and delivers the advert whose image is on disk, or null.
 */
class SplashViewModel : BaseViewModel() {

    val splashAdData = MutableLiveData<LocalSplashAD?>()

    private val prefs: SharedPrefsHelper by lazy { SharedPrefsHelper(CDApplication.appContext, "splashAd") }

    private var cachedEntity: OpenScreenApiEntity? = null

    suspend fun prepare() = withContext(Dispatchers.IO) {
        val json = prefs.getString("openScreen")
        cachedEntity = if (json.isBlank()) null else GsonUtil.fromJson(json, OpenScreenApiEntity::class.java)
    }

    fun loadSplashAd() {
        launchOnIO {
            val response = PayRepository.getInstance().getOpenSplashADConfig()
            // A failed request keeps the advert from the last start; a successful one without an
            // advert removes it.
            val entity = if (response.isSuccess) response.data else cachedEntity
            if (response.isSuccess) {
                prefs.putString("openScreen", if (entity == null) "" else GsonUtil.toJson(entity))
            }
            splashAdData.postValue(entity?.let { toLocalSplashAD(it) })
        }
    }

    /**
     * The advert's image is fetched once into the splash image cache; an expired advert, or one
     * whose image can't be had, is not shown.
     */
    private suspend fun toLocalSplashAD(entity: OpenScreenApiEntity): LocalSplashAD? {
        val item = entity.openScreenActivityItem ?: return null
        if (item.imgSrc.isBlank() || System.currentTimeMillis() >= entity.activityEndTime()) return null
        val filePath = item.getSplashCacheFilePath()
        if (!File(filePath).exists() && !VideoHttpRequest.downloadFileSafe(item.imgSrc, filePath)) return null
        val seriesId = NdAction.parse(item.ndAction)
            ?.takeIf { it.actionName == NdAction.ND_ACTION_PLAY_VIDEO }
            ?.parsedActionParamsMap?.get("seriesId")?.toLongOrNull()
        return LocalSplashAD(filePath, item.ndAction, item.countDownTime, item.getOperationItem(), seriesId)
    }
}
