package com.tormelin.moboshort.ui.play

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.architecture.BaseViewModel
import com.tormelin.component.architecture.livedata.MutableUnPeekLiveData
import com.tormelin.moboshort.Event
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.model.AccountMaxLimitFreeCard
import com.tormelin.moboshort.model.BulkBuyApiEntity
import com.tormelin.moboshort.model.CommentAdapterClickItem
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.model.CommentReplyPagesEntity
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.EpisItemEntity
import com.tormelin.moboshort.model.EpisListApiEntity
import com.tormelin.moboshort.model.ExtraHalfRewardModel
import com.tormelin.moboshort.model.LocalPayConfig
import com.tormelin.moboshort.model.LocalWatchADUnlockProgressItem
import com.tormelin.moboshort.model.OpenScreenApiEntity
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.model.ReturnRechargeApiEntity
import com.tormelin.moboshort.model.SeriesCommentEntity
import com.tormelin.moboshort.model.SeriesDetailApiEntity
import com.tormelin.moboshort.model.SeriesEntity
import com.tormelin.moboshort.model.VideoPagePayRequestItem
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.player.PlayEvent
import com.tormelin.moboshort.player.PlayManager
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.PayRepository
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.repository.VideoRepository
import com.tormelin.moboshort.core.http.VideoHttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The play screen's state, shared by PlayVideoActivity and its pages (PlayFragment, the episode
 * sheet): the series, its episode list and the loaded episode details, the index on screen, and
 * what the server says about playing, unlocking and recommending. Requests run on IO; their
 * results are set on the main thread, so several pages' results never overwrite one another.
 */
class PlayVideoViewModel : BaseViewModel() {

    private val videoRepository get() = VideoRepository.getInstance()
    private val userRepository get() = UserRepository.getInstance()
    private val payRepository get() = PayRepository.getInstance()

    /** The series on screen. */
    var seriesInfo: SeriesEntity = SeriesEntity()
        private set

    private var episListEntity: EpisListApiEntity = EpisListApiEntity()

    /** Loaded episode details by episode id. */
    val episodeDetails = HashMap<Long, EpisDetailEntity>()

    /**
     * Where the viewer stopped in an episode (its episId and watchStamp in seconds); the page of
     * that episode starts there once and clears it.
     */
    var pendingWatchRecord: EpisDetailEntity? = null

    private var watchSourcePage: Event? = null
    private var watchSourceWidget: Event? = null
    private var endRecommendList: List<SeriesDetailApiEntity> = emptyList()
    private var returnRecommendSeries = arrayListOf<SeriesDetailApiEntity>()
    private var returnRechargeEntity: ReturnRechargeApiEntity? = null
    private var bulkBuyEntity: BulkBuyApiEntity? = null
    private var refreshOnResumeEnabled = true

    private val episListResult = MutableUnPeekLiveData<ViewResult<EpisListApiEntity>>()
    private val loadErrorLiveData = MutableUnPeekLiveData<ViewResult<Unit>>()
    private val startIndexLiveData = MutableLiveData<Int>()
    private val unlockFinishedEvent = MutableUnPeekLiveData<Unit>()
    private val checkFinishedEvent = MutableUnPeekLiveData<Unit>()
    private val pageSetEvent = MutableUnPeekLiveData<Int>()
    private val floatActivityLiveData = MutableUnPeekLiveData<OpenScreenApiEntity>()
    private val extraHalfRewardEvent = MutableUnPeekLiveData<ExtraHalfRewardModel>()
    private val unlockProgressLiveData = MutableLiveData<LocalWatchADUnlockProgressItem?>()
    private val payResultCheckEvent = MutableUnPeekLiveData<Int>()
    private val dismissReturnRechargeEvent = MutableUnPeekLiveData<Unit>()

    /** What the pages report: first frame, end of episode. */
    val playEventLiveData = MutableUnPeekLiveData<PlayEvent>()

    /** The index the pager shows. */
    val playIndexLiveData = MutableLiveData<Int>()

    /** Opens the series sheet at a tab (0 episodes, 1 details); -1 closes it. */
    val indexLiveData = MutableUnPeekLiveData<Int>()

    /** Pages whose episode can't play reload it when this changes (after a purchase). */
    val episIndexLiveData = MutableUnPeekLiveData<Int>()

    /** The episode playing, marked in the sheet's list. */
    val selectedIndexLiveData = MutableLiveData<Int>()

    /** The page at this index reloads its episode. */
    val reloadEpisodeLiveData = MutableUnPeekLiveData<Int?>()

    /** A page's episode detail loaded (Success) or not (Error), carrying the episode id. */
    val episodeResult = MutableLiveData<ViewResult<Long>>()

    /** The half-page pay offer for a locked episode. */
    val playLiveData = MutableUnPeekLiveData<ViewResult<LocalPayConfig>>()

    /** The account's limited free card for this series. */
    val limitedCardLiveData = MutableUnPeekLiveData<AccountMaxLimitFreeCard>()

    val welfareGuideLiveData = MutableLiveData<WelfareGuideEntity>()

    /** Whether the page on screen may play (false while an ad-unlock progress dialog is up). */
    val vipStateLiveData = MutableLiveData<Boolean>()

    /** A page's pay request for the activity to carry out. */
    val payRequestLiveData = MutableUnPeekLiveData<VideoPagePayRequestItem>()

    /** The half-page pay was closed: the activity may offer a retention dialog. */
    val closeLiveData = MutableUnPeekLiveData<Unit>()

    fun getEpisListResult(): LiveData<ViewResult<EpisListApiEntity>> = episListResult
    fun getLoadErrorLiveData(): LiveData<ViewResult<Unit>> = loadErrorLiveData
    fun getStartIndexLiveData(): LiveData<Int> = startIndexLiveData
    fun getUnlockFinishedEvent(): LiveData<Unit> = unlockFinishedEvent
    fun getCheckFinishedEvent(): LiveData<Unit> = checkFinishedEvent
    fun getPageSetEvent(): LiveData<Int> = pageSetEvent
    fun getFloatActivityLiveData(): LiveData<OpenScreenApiEntity> = floatActivityLiveData
    fun getExtraHalfRewardEvent(): LiveData<ExtraHalfRewardModel> = extraHalfRewardEvent
    fun getUnlockProgressLiveData(): MutableLiveData<LocalWatchADUnlockProgressItem?> = unlockProgressLiveData
    fun getPayResultCheckEvent(): LiveData<Int> = payResultCheckEvent
    fun getDismissReturnRechargeEvent(): LiveData<Unit> = dismissReturnRechargeEvent

    fun getEpisListEntity(): EpisListApiEntity = episListEntity
    fun getPlayItems(): List<EpisItemEntity> = episListEntity.itemList
    fun getEpisodeCount(): Int = episListEntity.itemList.size
    fun getEndRecommendList(): List<SeriesDetailApiEntity> = endRecommendList
    fun getReturnRecommendSeries(): ArrayList<SeriesDetailApiEntity> = returnRecommendSeries
    fun getReturnRechargeEntity(): ReturnRechargeApiEntity? = returnRechargeEntity
    fun getBulkBuyEntity(): BulkBuyApiEntity? = bulkBuyEntity

    /**
     * Loads the series and its episodes and picks the start page: the given index, else the given
     * episode, else the episode the viewer watched last (the series detail's episode, or the one
     * For You hands on), whose position becomes the pending watch record. A list handed on by For
     * You is used instead of fetching one. Recommendations, offers and the welfare guide follow.
     */
    fun loadEpisList(
        seriesId: Long,
        startIndex: Int,
        startEpisId: Long,
        replaceList: EpisListApiEntity?,
        fromForYou: Boolean,
        watchSourcePage: Event?,
        watchSourceWidget: Event?,
    ) {
        this.watchSourcePage = watchSourcePage
        this.watchSourceWidget = watchSourceWidget
        launchOnIO {
            val detailResponse = videoRepository.getSeriesDetail(seriesId, startEpisId.takeIf { it > 0 })
            val handedList = replaceList?.takeIf { it.seriesId == seriesId && it.itemList.isNotEmpty() }
            val listResponse = if (handedList == null) videoRepository.getEpisList(seriesId) else null
            val detail = detailResponse.data?.takeIf { detailResponse.isSuccess }
            val list = handedList ?: listResponse?.data?.takeIf { listResponse.isSuccess }
            if (detail == null || list == null) {
                val message = if (detail == null) detailResponse.message else listResponse?.message
                withContext(Dispatchers.Main) { episListResult.value = ViewResult.Error(message = message) }
                return@launchOnIO
            }
            val record = if (fromForYou) {
                AppBizDataManager.forYouSeriesCache?.episDetailEntity?.takeIf { cached -> list.itemList.any { it.episId == cached.episId } }
            } else {
                detail.episDetailEntity
            }
            val start = when {
                startIndex in list.itemList.indices -> startIndex
                startEpisId > 0 -> list.itemList.indexOfFirst { it.episId == startEpisId }
                record != null -> list.itemList.indexOfFirst { it.episId == record.episId }
                else -> 0
            }.coerceAtLeast(0)
            withContext(Dispatchers.Main) {
                seriesInfo = detail.seriesEntity
                episListEntity = list
                episodeDetails.clear()
                pendingWatchRecord = record
                endRecommendList = emptyList()
                returnRecommendSeries = arrayListOf()
                returnRechargeEntity = null
                bulkBuyEntity = null
                // For You hands over a playing episode: its page starts without waiting to resume.
                PlayManager.setPlaybackEnabled(fromForYou)
                startIndexLiveData.value = start
                episListResult.value = ViewResult.Success(list)
            }
            loadSeriesExtras(seriesId)
        }
    }

    private suspend fun loadSeriesExtras(seriesId: Long) {
        val end = videoRepository.getEndSeriesRecommend(seriesId).data.orEmpty()
        val back = videoRepository.getReturnSeriesRecommend(seriesId).data.orEmpty()
        val recharge = payRepository.getReturnRechargeRecommend(seriesId).data
        val guide = userRepository.getWelfareGuide().data
        val freeCard = userRepository.queryAccountMaxLimitFreeCard(seriesId).data
        withContext(Dispatchers.Main) {
            if (seriesInfo.seriesId != seriesId) return@withContext
            endRecommendList = end
            returnRecommendSeries = ArrayList(back)
            returnRechargeEntity = recharge
            guide?.let { welfareGuideLiveData.value = it }
            freeCard?.let {
                it.seriesId = seriesId
                limitedCardLiveData.value = it
            }
        }
    }

    /**
     * Fetches an episode's detail (media, subtitles, lock and unlock offer) and keeps it in
     * [episodeDetails]; [episodeResult] carries the episode id either way.
     */
    fun loadEpisode(episId: Long) {
        launchOnIO {
            val response = videoRepository.getEpisDetail(episId)
            val detail = response.data
            detail?.generatePlayConfig()
            withContext(Dispatchers.Main) {
                if (response.isSuccess && detail != null) {
                    episodeDetails[episId] = detail
                    episListEntity.itemList.firstOrNull { it.episId == episId }?.isLock = !detail.canPlay()
                    episodeResult.value = ViewResult.Success(episId)
                } else {
                    episodeResult.value = ViewResult.Error(episId, response.message)
                }
            }
        }
    }

    /**
     * Unlocks a locked episode with the account's coins (unlock), then reloads it; the page at
     * [episIndex] plays it once it comes back playable.
     */
    fun loadPlayData(
        seriesId: Long,
        episId: Long,
        episNum: Int,
        episIndex: Int,
        unlock: Boolean = true,
        isPlayAhead: Boolean = false,
    ) {
        launchOnIO {
            val response = if (unlock) userRepository.buyEpis(seriesId, episId, episNum, isPlayAhead) else null
            withContext(Dispatchers.Main) {
                if (response != null && !response.isSuccess) {
                    ToastUtil.showToast(response.message)
                } else {
                    reloadEpisodeLiveData.value = episIndex
                }
                unlockFinishedEvent.value = Unit
            }
        }
    }

    /** The half-page pay offer (and the bulk-buy offer) for a locked episode the balance doesn't cover. */
    fun showUnlock(seriesId: Long, episId: Long, price: Long, episNum: Int, isPlayAhead: Boolean) {
        launchOnIO {
            val response = payRepository.getHalfPayConfig(seriesId, price, episNum, isPlayAhead)
            val bulkBuy = payRepository.getBulkBuyConfig(seriesId, episNum).data
            withContext(Dispatchers.Main) {
                if (response.isSuccess) {
                    playLiveData.value = ViewResult.Success(LocalPayConfig(seriesId, episId, response.data))
                } else {
                    playLiveData.value = ViewResult.Error(message = response.message)
                }
                bulkBuy?.let {
                    it.seriesId = seriesId
                    it.position = episListEntity.itemList.indexOfFirst { item -> item.episId == episId }
                    bulkBuyEntity = it
                }
            }
        }
    }

    /** Whether the half-page pay may show its tip bubble (the background config's cap per bubbleSec). */
    fun buildPayParams(): Boolean = ServerConfigManager.canShowBubble()

    /** false skips the next [refreshOnResume] (the page left for a payment it checks itself). */
    fun setResumedState(resumed: Boolean) {
        refreshOnResumeEnabled = resumed
    }

    /** Back on screen: the welfare guide may have changed (the bonus centre was visited). */
    fun refreshOnResume() {
        if (!refreshOnResumeEnabled) {
            refreshOnResumeEnabled = true
            return
        }
        if (seriesInfo.seriesId == 0L) return
        launchOnIO {
            val guide = userRepository.getWelfareGuide().data ?: return@launchOnIO
            withContext(Dispatchers.Main) { welfareGuideLiveData.value = guide }
        }
    }

    fun onPageSelected(position: Int) {
        playIndexLiveData.value = position
    }

    /** The page at [index] shows its first frame: it is the episode playing. */
    fun onPlayBegin(seriesId: Long, index: Int) {
        if (seriesId != seriesInfo.seriesId) return
        selectedIndexLiveData.value = index
    }

    /** Moves the pager to an episode picked in the series sheet. */
    fun selectEpisode(episId: Long) {
        val index = episListEntity.itemList.indexOfFirst { it.episId == episId }
        if (index < 0) return
        selectedIndexLiveData.value = index
        pageSetEvent.value = index
    }

    /**
     * A locked episode waits at [index]: asks whether the account holds a limited free card for
     * the series, which plays it (limitedCardLiveData).
     */
    fun setEpisIndexSafe(seriesId: Long, episNum: Int, index: Int) {
        if (seriesId != seriesInfo.seriesId || episListEntity.itemList.getOrNull(index)?.episNum != episNum) return
        launchOnIO {
            val card = userRepository.queryAccountMaxLimitFreeCard(seriesId).data ?: return@launchOnIO
            card.seriesId = seriesId
            withContext(Dispatchers.Main) { limitedCardLiveData.value = card }
        }
    }

    /** The float activity badge of the play page. */
    fun loadFloatActivity(seriesId: Long) {
        launchOnIO {
            val entity = payRepository.getPlayVideoPageResource(seriesId).data ?: return@launchOnIO
            entity.seriesId = seriesId
            withContext(Dispatchers.Main) { floatActivityLiveData.value = entity }
        }
    }

    // Recharge checks after a payment, by what it bought: the episode at index, a season or
    // episode group, or every episode.
    fun checkEpisodeRecharge(seriesId: Long, index: Int, isH5PayCheck: Boolean) {
        checkRecharge(seriesId, index, isH5PayCheck, 0, wholeList = false)
    }

    fun checkSeasonRecharge(seriesId: Long, index: Int, isH5PayCheck: Boolean) {
        checkRecharge(seriesId, index, isH5PayCheck, 1, wholeList = true)
    }

    fun checkEpisodeGroupRecharge(seriesId: Long, index: Int, isH5PayCheck: Boolean) {
        checkRecharge(seriesId, index, isH5PayCheck, 2, wholeList = true)
    }

    fun checkAllEpisodesRecharge(seriesId: Long, index: Int, isH5PayCheck: Boolean) {
        checkRecharge(seriesId, index, isH5PayCheck, 3, wholeList = true)
    }

    /**
     * Asks the server whether the episode at [index] plays now. If it does, the retention offers
     * close and the pages reload (every page that can't play for a purchase of several episodes).
     * If not, the page takes the fresh detail and an H5 payment (finished outside the app) is asked
     * about, otherwise the check ends.
     */
    private fun checkRecharge(seriesId: Long, index: Int, isH5PayCheck: Boolean, rechargeTarget: Int, wholeList: Boolean) {
        val episId = episListEntity.itemList.getOrNull(index)?.episId ?: return
        launchOnIO {
            val response = videoRepository.getEpisDetail(episId)
            val detail = response.data?.takeIf { response.isSuccess }
            detail?.generatePlayConfig()
            val list = if (wholeList && detail?.canPlay() == true) videoRepository.getEpisList(seriesId).data else null
            withContext(Dispatchers.Main) {
                if (seriesId != seriesInfo.seriesId) return@withContext
                if (detail == null) {
                    loadErrorLiveData.value = ViewResult.Error(message = response.message)
                } else if (detail.canPlay()) {
                    episodeDetails[episId] = detail
                    list?.let { fresh ->
                        episListEntity.itemList.forEach { item ->
                            fresh.itemList.firstOrNull { it.episId == item.episId }?.let { item.isLock = it.isLock }
                        }
                    }
                    episListEntity.itemList.getOrNull(index)?.isLock = false
                    dismissReturnRechargeEvent.value = Unit
                    episodeResult.value = ViewResult.Success(episId)
                    if (wholeList) episIndexLiveData.value = index
                    unlockFinishedEvent.value = Unit
                    return@withContext
                } else {
                    // Still locked: the page shows the fresh balance. One that now covers the episode
                    // buys it at once with auto-unlock on (the choice saved before paying), else on Unlock.
                    episodeDetails[episId] = detail
                    episodeResult.value = ViewResult.Success(episId)
                    val unlock = detail.unlock
                    if (unlock != null && unlock.isEnough && !unlock.isPlayAhead && AppPrefs.autoUnlockNextEpis) {
                        dismissReturnRechargeEvent.value = Unit
                        loadPlayData(seriesId, episId, detail.episNum, index)
                        return@withContext
                    }
                    // The half page offered for it, if any, shows the new balance too.
                    if (playLiveData.value?.takeIf { it is ViewResult.Success }?.data?.episId == episId) {
                        showUnlock(seriesId, episId, detail.price, detail.episNum, unlock?.isPlayAhead == true)
                    }
                    if (isH5PayCheck) {
                        payResultCheckEvent.value = rechargeTarget
                        return@withContext
                    }
                }
                checkFinishedEvent.value = Unit
            }
        }
    }

    /**
     * A rewarded ad was watched for the episode at [position]: the server counts it (watchReport
     * type 5) and the episode reloads; if it still needs more ads, the progress dialog shows its
     * unlock state.
     */
    fun unlockByAd(seriesId: Long, episId: Long, position: Int) {
        launchOnIO {
            val report = userRepository.reportWatchRewardADResult(seriesId, episId)
            val detail = if (report.isSuccess) videoRepository.getEpisDetail(episId).data else null
            detail?.generatePlayConfig()
            withContext(Dispatchers.Main) {
                if (!report.isSuccess) {
                    ToastUtil.showToast(report.message)
                } else if (detail != null) {
                    episodeDetails[episId] = detail
                    episListEntity.itemList.getOrNull(position)?.isLock = !detail.canPlay()
                    unlockProgressLiveData.value = detail.unlock?.takeIf { !detail.canPlay() }
                        ?.let { LocalWatchADUnlockProgressItem(seriesId, episId, position, it) }
                    episodeResult.value = ViewResult.Success(episId)
                }
                unlockFinishedEvent.value = Unit
            }
        }
    }

    /** Counts the exposure of the recharge cards the half-page pay showed. */
    fun markRechargeCardsExposed(list: Set<RechargeCardItemEntity>) {
        launchOnIO {
            list.forEach {
                payRepository.exposureActivityPayGearCount(it.strategyId, it.activityZoneId, it.goodsOptionId)
            }
        }
    }

    fun followSeries(seriesId: Long, isFollow: Boolean) {
        launchOnIO {
            val response = if (isFollow) {
                userRepository.saveFollowSeries(seriesId)
            } else {
                userRepository.removeFollowSeries(arrayListOf(seriesId))
            }
            ToastUtil.showToast(response.message)
        }
    }

    fun like(seriesId: Long, episId: Long, isLike: Boolean) {
        episodeDetails[episId]?.isLike = isLike
        launchOnIO {
            userRepository.likeEpis(seriesId, episId, isLike)
        }
    }

    /**
     * Saves where the viewer is in the episode (history, watchStamp in seconds); it is watched
     * over at its end.
     */
    fun reportPlay(seriesId: Long, episode: EpisDetailEntity, positionMs: Int, durationMs: Int) {
        episode.watchStamp = positionMs / 1000
        launchOnIO {
            userRepository.saveEpisHistory(
                seriesId, episode.episId, episode.episNum, episode.isFree,
                durationMs > 0 && positionMs >= durationMs, positionMs / 1000,
            )
        }
    }

    /** The episode was watched past 80 %: the watch task counts it (watchReport type 3), in seconds. */
    fun reportPlayEnd(seriesId: Long, episId: Long, durationSeconds: Int, playSeconds: Int) {
        launchOnIO {
            userRepository.reportWatchEpisTask(seriesId, episId, durationSeconds, playSeconds)
        }
    }

    /** A page of the series came on screen: the watch log records the episode. */
    fun reportResume(seriesId: Long, episId: Long, episNum: Int) {
        if (episId == 0L) return
        launchOnIO {
            videoRepository.reportWatchEpisLog(seriesId, episId, episNum)
        }
    }

    /** The episode's first frame, reported with where the viewer came from. */
    fun reportFirstFrame(seriesId: Long, episode: EpisDetailEntity) {
        SensorsDataHelper.reportEvent(
            "videoPlay",
            mapOf(
                "page_id" to watchSourcePage?.id,
                "page_name" to watchSourcePage?.name,
                "element_id" to watchSourceWidget?.id,
                "element_name" to watchSourceWidget?.name,
                "shortplay_id" to seriesId.toString(),
                "episode_id" to episode.episId.toString(),
                "episode_num" to episode.episNum,
            )
        )
    }

    private val extraTaskDismissEvent = MutableUnPeekLiveData<Boolean>()

    /** The extra reward dialog (PlayExtraTaskDialogFragment) was closed. */
    fun extraTaskDismissLiveData(): MutableLiveData<Boolean> = extraTaskDismissEvent

    /**
     * The extra reward unlocked episodes of the series: the list's locks are read again and the
     * pages whose episode can't play reload it.
     */
    fun refreshSeries(seriesId: Long) {
        launchOnIO {
            val list = videoRepository.getEpisList(seriesId).data ?: return@launchOnIO
            withContext(Dispatchers.Main) {
                if (seriesId != seriesInfo.seriesId) return@withContext
                episListEntity.itemList.forEach { item ->
                    list.itemList.firstOrNull { it.episId == item.episId }?.let { item.isLock = it.isLock }
                }
                episIndexLiveData.value = playIndexLiveData.value ?: 0
            }
        }
    }

    // The comment dialog's state and results (SeriesCommentDialog, SeriesCommentInputDialog).
    private var pinnedComment: CommentDataEntity? = null
    private val commentListLiveData = MutableUnPeekLiveData<ViewResult<SeriesCommentEntity>>()
    private val commentTotalLiveData = MutableUnPeekLiveData<ViewResult<Long>>()
    private val replyPageLiveData = MutableUnPeekLiveData<ViewResult<CommentReplyPagesEntity>>()
    private val sendCommentLiveData = MutableUnPeekLiveData<ViewResult<CommentDataEntity>>()
    private val sendReplyLiveData = MutableUnPeekLiveData<ViewResult<CommentReplyDataEntity>>()
    private val deleteCommentLiveData = MutableUnPeekLiveData<ViewResult<CommentAdapterClickItem>>()
    private val likeCommentLiveData = MutableUnPeekLiveData<ViewResult<CommentAdapterClickItem>>()

    fun commentListResult(): LiveData<ViewResult<SeriesCommentEntity>> = commentListLiveData
    fun commentTotalResult(): LiveData<ViewResult<Long>> = commentTotalLiveData
    fun replyPageResult(): LiveData<ViewResult<CommentReplyPagesEntity>> = replyPageLiveData
    fun sendCommentResult(): LiveData<ViewResult<CommentDataEntity>> = sendCommentLiveData
    fun sendReplyResult(): LiveData<ViewResult<CommentReplyDataEntity>> = sendReplyLiveData

    /** A deleted comment or reply, and one the user reported (it leaves the user's list too). */
    fun deleteCommentResult(): LiveData<ViewResult<CommentAdapterClickItem>> = deleteCommentLiveData
    fun likeCommentResult(): LiveData<ViewResult<CommentAdapterClickItem>> = likeCommentLiveData

    /** The comment that My comments opened the dialog at; it is listed first. */
    fun pinnedComment(): CommentDataEntity? = pinnedComment

    fun setPinnedComment(comment: CommentDataEntity?) {
        pinnedComment = comment
    }

    /** Page [pageNum] (from 1) of the episode's comments, with the count of comments and replies. */
    fun loadCommentList(seriesId: Long, episodeId: Long, pageNum: Int) {
        commentListLiveData.value = ViewResult.Loading()
        launchOnIO {
            val response = userRepository.queryCommentList(seriesId, episodeId, pageNum, COMMENT_PAGE_SIZE)
            postComment(commentListLiveData, response, response.data)
        }
    }

    fun loadCommentTotal(seriesId: Long, episodeId: Long) {
        launchOnIO {
            val response = userRepository.commentAndReplyTotal(seriesId, episodeId)
            postComment(commentTotalLiveData, response, response.data)
        }
    }

    /** Page [page] of a comment's replies, for the comment at [item]. */
    fun loadReplyList(item: CommentAdapterClickItem, commentId: Long, page: Int) {
        launchOnIO {
            val response = userRepository.queryReplyDetailList(commentId, page, COMMENT_PAGE_SIZE)
            postComment(replyPageLiveData, response, response.data?.also { it.clickItem = item })
        }
    }

    fun sendComment(seriesId: Long, episodeId: Long, commentContent: String?) {
        launchOnIO {
            val response = userRepository.submitComment(seriesId, episodeId, commentContent.orEmpty())
            postComment(sendCommentLiveData, response, response.data)
        }
    }

    fun replyToComment(seriesId: Long, episodeId: Long, commentContent: String?, commentId: Long, clickItem: CommentAdapterClickItem?) {
        replyToReply(seriesId, episodeId, commentContent, commentId, null, clickItem)
    }

    /** A reply to the comment [commentId], or to its reply [replyId]; it carries [clickItem] back. */
    fun replyToReply(seriesId: Long, episodeId: Long, commentContent: String?, commentId: Long, replyId: Long?, clickItem: CommentAdapterClickItem?) {
        launchOnIO {
            val response = userRepository.replyComment(seriesId, episodeId, commentContent.orEmpty(), commentId, replyId)
            postComment(sendReplyLiveData, response, response.data?.also { it.clickItem = clickItem })
        }
    }

    fun likeCommentOrReply(item: CommentAdapterClickItem, like: Boolean, commentId: Long? = null, replyId: Long? = null) {
        launchOnIO {
            postComment(likeCommentLiveData, userRepository.commentOrReplyLike(like, commentId, replyId), item)
        }
    }

    fun deleteCommentOrReply(item: CommentAdapterClickItem, id: Long) {
        launchOnIO {
            postComment(deleteCommentLiveData, userRepository.deleteCommentOrReply(id), item)
        }
    }

    fun reportComment(item: CommentAdapterClickItem, commentId: Long) {
        launchOnIO {
            postComment(deleteCommentLiveData, userRepository.reportCommentOrReply(commentId, null), item)
        }
    }

    fun reportReply(item: CommentAdapterClickItem, commentId: Long, replyId: Long) {
        launchOnIO {
            postComment(deleteCommentLiveData, userRepository.reportCommentOrReply(commentId, replyId), item)
        }
    }

    private suspend fun <T> postComment(liveData: MutableUnPeekLiveData<ViewResult<T>>, response: VideoHttpResponse<*>, data: T?) {
        withContext(Dispatchers.Main) {
            liveData.value = if (response.isSuccess) ViewResult.Success(data) else ViewResult.Error(message = response.message)
        }
    }

    companion object {
        private const val COMMENT_PAGE_SIZE = 10
    }
}
