package com.tormelin.moboshort.repository

import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.cache.CacheDisk
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.ForYouSeriesCache
import kotlinx.coroutines.launch
import java.io.File

/**
 * Business state of this process that several screens share: what one screen leaves for another
 * (the play screen's episode list and target comment, the rank list to open), what a screen keeps
 * across its re-creation (scroll offsets, the selected channel), the last bonus page, and a small
 * disk cache.
 */
object AppBizDataManager {

    // eventType of PayRepository.activityPositionCount
    private const val OPERATION_EVENT_EXPOSURE = 1
    private const val OPERATION_EVENT_CLICK = 2

    private val localCacheLazy: Lazy<CacheDisk?> = lazy {
        try {
            CacheDisk(File(CDConfigs.nonUserCacheDir), CDConfigs.versionCode.toLong())
        } catch (e: Exception) {
            null
        }
    }

    private var bonusApiEntity: BonusApiEntity? = null

    /**
     * What the For You page hands to the play screen; its episode list also goes to
     * pendingReplaceEpisList.
     */
    var forYouSeriesCache: ForYouSeriesCache? = null
        private set

    /**
     * An episode list that the next play screen uses instead of fetching one; it takes it once.
     */
    var pendingReplaceEpisList: EpisListApiEntity? = null

    /**
     * A comment that the play screen opens in the comment dialog once its episode can play.
     */
    var pendingComment: CommentDataEntity? = null

    // Open the comment dialog when the current episode can play
    private var commentFlag: Boolean? = null

    /**
     * The rank list that the series store's rank page opens next; 0 for none. It takes it once.
     */
    var pendingListId: Long = 0L

    /**
     * Watch-history saves the server hasn't answered yet; null while unknown.
     */
    @Volatile
    var pendingCount: Int? = null

    /**
     * Whether the price and percentage roll animations of the recharge screens play.
     */
    var isRollingPriceEnabled: Boolean = true

    private val scrollOffsets = HashMap<Long, Int>()

    /**
     * The series store's selected channel.
     */
    var selectedChannelId: Long = 0L
        private set

    var isSeriesStoreVisible = false
        private set

    /**
     * Disk cache of app-wide values (not the account's); null when it can't be opened.
     */
    fun getLocalCache(): CacheDisk? = localCacheLazy.value

    fun saveBonusData(bonusApiEntity: BonusApiEntity) {
        this.bonusApiEntity = bonusApiEntity
    }

    /**
     * The last bonus page fetched, or null before the first one.
     */
    fun getBonusApiEntity(): BonusApiEntity? = bonusApiEntity

    /**
     * The account changed: what the old one had fetched is no longer shown.
     */
    fun onLoginSuccess() {
        bonusApiEntity = null
    }

    fun saveForYouSeriesCache(cache: ForYouSeriesCache) {
        forYouSeriesCache = cache
        pendingReplaceEpisList = cache.episListApiEntity
    }

    /**
     * Asks the main screen to fetch the watch history again.
     */
    fun refreshWatchHistory() {
        LiveEventBus.get<Unit>("updateWatchHistory").post(Unit)
    }

    fun fetchPendingCount(): Int? = pendingCount

    fun saveScrollOffset(channelId: Long, offset: Int) {
        scrollOffsets[channelId] = offset
    }

    /**
     * 0 for a channel that has no saved offset.
     */
    fun getCachedScrollOffset(channelId: Long): Int = scrollOffsets[channelId] ?: 0

    fun saveSelectedChannelId(channelId: Long) {
        selectedChannelId = channelId
    }

    fun setSeriesStoreVisible(visible: Boolean) {
        isSeriesStoreVisible = visible
    }

    fun getFlag(): Boolean? = commentFlag

    fun setFlag(flag: Boolean) {
        commentFlag = flag
    }

    /**
     * Whether the comment guide is still to be showcased.
     */
    fun isPendingFlag(): Boolean = AppPrefs.showcasedCommentGuide

    /**
     * Counts an exposure of an operation position on the server, which limits how often it shows.
     */
    fun recordOperationExposure(operationItem: OperationItem) {
        recordOperation(operationItem, OPERATION_EVENT_EXPOSURE)
    }

    /**
     * Counts a click on an operation position on the server.
     */
    fun recordOperationClick(operationItem: OperationItem) {
        recordOperation(operationItem, OPERATION_EVENT_CLICK)
    }

    private fun recordOperation(operationItem: OperationItem, eventType: Int) {
        // Fire-and-forget; the count's answer is not used.
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            PayRepository.getInstance().activityPositionCount(operationItem, eventType)
        }
    }

    /**
     * Drops the state of the main screen's session (the disk cache stays).
     */
    fun release() {
        bonusApiEntity = null
        forYouSeriesCache = null
        pendingReplaceEpisList = null
        pendingComment = null
        commentFlag = null
        pendingListId = 0L
        pendingCount = null
        scrollOffsets.clear()
        selectedChannelId = 0L
        isSeriesStoreVisible = false
    }

    /**
     * The first launch after install is over for this process.
     */
    fun clearFirstOpenAppInfo() {
        CDConfigs.handleFirstLaunch(false)
    }
}
