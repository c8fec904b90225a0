/*
 * Wraps the user-facing server calls (comments, watch history, follows, tasks, ad events and
 * records) behind one process-wide singleton obtained through getInstance. Nearly every method
 * follows the same path: it copies its arguments into a HashMap keyed by the server field names,
 * then passes a block to VideoHttpRequest.httpExecuteWithRetry. Inside that block, the map is
 * turned into a request body by createRequestBody and the matching UserApiService method is
 * called. The resulting VideoHttpResponse is returned to the caller unchanged. The only state the
 * methods share is the lazily created apiService, and no method needs to be called before another.
 */
package com.tormelin.moboshort.repository

import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.http.VideoHttpResponse
import com.tormelin.moboshort.model.ADConfigEntity
import com.tormelin.moboshort.model.AccountMaxLimitFreeCard
import com.tormelin.moboshort.model.BonusRecordApiEntity
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.model.CommentReplyPagesEntity
import com.tormelin.moboshort.model.CommentSummaryEntity
import com.tormelin.moboshort.model.PlaylistApiEntity
import com.tormelin.moboshort.model.SeriesCommentEntity
import com.tormelin.moboshort.model.SignInResultApiEntity
import com.tormelin.moboshort.model.SignTaskGetBonusResultEntity
import com.tormelin.moboshort.model.ThumbUpNumApiEntity
import com.tormelin.moboshort.model.UnlockRecordApiEntity
import com.tormelin.moboshort.model.UploadImageApiEntity
import com.tormelin.moboshort.model.WatchHistoryApiEntity
import com.tormelin.moboshort.model.WatchTaskResultEntity
import com.tormelin.moboshort.model.WelfareGuideEntity
import com.tormelin.moboshort.repository.service.UserApiService
import com.jeremyliao.liveeventbus.LiveEventBus
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * @description:用户相关仓库
 */
class UserRepository private constructor() {
    /**
     * Holds the single instance; the private constructor makes getInstance the only way to obtain
     * a UserRepository.
     */
    companion object {
        /**
         * Volatile makes a write of instance from one thread visible to the unsynchronized first
         * read in other threads, which the double-checked lock below relies on.
         */
        @Volatile
        private var instance: UserRepository? = null

        /**
         * Uses double-checked locking: the fast path returns an existing instance without locking.
         * Only when it is null does the call lock the companion and check again, so two threads
         * racing on first use still end up with one object.
         */
        fun getInstance(): UserRepository {
            return instance ?: synchronized(this) {
                instance ?: UserRepository().also { instance = it }
            }
        }
    }

    // 懒加载获取服务
    private val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Built on the first call that touches apiService, under a lock, so every later call on
        // any thread reuses the same service object.
        VideoHttpRequest.getApiService(UserApiService::class.java)
    }



    /**
     * 上传图片
     */
    suspend fun uploadFile(byteArray: ByteArray): VideoHttpResponse<UploadImageApiEntity> {
        // Builds a form-style multipart body containing exactly one part, the image bytes under
        // the field name imageFile.
        val builder : MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Marks the bytes with the wildcard image media type; the bytes are sent as given, with no
        // check of their actual format.
        val build = RequestBody.create("image/*".toMediaTypeOrNull(), byteArray)
        // 添加文件部分
        builder.addFormDataPart(
            "imageFile",  // 表单字段名
            "",            // 文件名
            build
        )
        // Only the single part is needed by uploadPic, so the whole body is built and then part 0
        // is taken out of it. Index 0 is always valid here because exactly one part was added
        // above.
        val bodyPart = builder
            .build()
            .part(0)
        // The part is created once outside the block, so every run of the block passes the same
        // part object.
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.uploadPic(bodyPart)
        }
    }

    /**
     * Posts a new top-level comment on an episode; replies go through replyComment instead.
     */
    suspend fun submitComment(
        seriesId: Long,
        episId: Long,
        content: String,
    ): VideoHttpResponse<CommentDataEntity> {
        val params = HashMap<String, Any?>()
        params["seriesId"] = seriesId
        params["episId"] = episId
        params["content"] = content

        // The request body is created inside the block, so each run of the block builds a fresh
        // body from the same params map.
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.submitComment(requestBody)
        }
    }

    /**
     * 签到任务领取奖励
     */
    suspend fun signTaskGetBonus(
        watchTaskType: Int, taskId: String
    ): VideoHttpResponse<SignTaskGetBonusResultEntity> {
        // Sends the task type and task id for a reward claim; both are always included, even if
        // taskId is empty.
        val params = HashMap<String, Any?>()
        params["watchTaskType"] = watchTaskType
        params["taskId"] = taskId
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.bonusGet(requestBody)
        }
    }

    /**
     * Turns the sign-in notification setting on or off on the server with a single boolean field.
     */
    suspend fun signNotify(
        enable: Boolean,
    ): VideoHttpResponse<Any> {
        val params = HashMap<String, Any?>()
        params["signNotify"] = enable
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.signNotify(requestBody)
        }
    }

    /**
     * Adds a series to the user's follow list.
     */
    suspend fun saveFollowSeries(seriesId: Long): VideoHttpResponse<Boolean> {
        val params = HashMap<String, Any?>().apply {
            put("seriesId", seriesId)
        }
        // `also` hands back the same response it receives, so the caller gets the server result
        // unchanged.
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.saveFollowSeries(requestBody)
        }.also {
            // Listeners on the saveFollowSeries channel receive the series id only after the
            // server reports success; a failed call posts nothing.
            if(it.isSuccess){
                LiveEventBus.get<Long>("saveFollowSeries").post(seriesId)
            }
        }
    }

    /**
     * Records playback progress for one episode; watchStamp and watchOver are forwarded exactly as
     * the caller passes them.
     */
    suspend fun saveEpisHistory(
        seriesId: Long,
        episId: Long,
        episNum: Int,
        isFree: Boolean,
        watchOver: Boolean,
        watchStamp: Int
    ): VideoHttpResponse<Boolean> {
        val params = HashMap<String, Any?>().apply {
            put("seriesId", seriesId)
            put("episId", episId)
            put("episNum", episNum)
            put("isFree", isFree)
            put("watchOver", watchOver)
            put("watchStamp", watchStamp)
            // createTime is read from the device clock in milliseconds at the moment the map is
            // built, before the request is sent.
            put("createTime", System.currentTimeMillis())
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.saveEpisHistory(requestBody)
        }
    }

    /**
     * 用户观看任务上报
     */
    suspend fun reportWatchTask(
        watchTaskType: Int,
        taskId: String?,
        relationId: String?
    ): VideoHttpResponse<WatchTaskResultEntity> {
        // The task type is always sent, while taskId and relationId are added only when they are
        // non-null and not blank. For example, taskId "  " and relationId null produce a body that
        // contains only watchTaskType.
        val params = HashMap<String, Any?>().apply {
            put("watchTaskType", watchTaskType)
            taskId?.takeIf { it.isNotBlank() }?.let {
                put("taskId", taskId)
            }
            relationId?.takeIf { it.isNotBlank() }?.let {
                put("relationId", relationId)
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.watchReport(requestBody)
        }
    }

    /**
     * Uses the same watchReport endpoint as reportWatchTask, with watchTaskType fixed at 5 plus
     * the series and episode ids.
     */
    suspend fun reportWatchRewardADResult(
        seriesId: Long, episId: Long
    ): VideoHttpResponse<WatchTaskResultEntity> {
        val params = HashMap<String, Any?>().apply {
            put("watchTaskType", 5)
            put("seriesId", seriesId)
            put("episId", episId)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.watchReport(requestBody)
        }
    }

    /**
     * 上报任务看剧
     */
    suspend fun reportWatchEpisTask(
        seriesId: Long,
        episId: Long,
        totalSeconds: Int,
        watchSeconds: Int
    ): VideoHttpResponse<WatchTaskResultEntity> {
        // Also uses watchReport, with watchTaskType fixed at 3. Both the total length and the
        // watched length in seconds are sent, so the server receives both values together.
        val params = HashMap<String, Any?>().apply {
            put("watchTaskType", 3)
            put("seriesId", seriesId)
            put("episId", episId)
            put("totalSeconds", totalSeconds)
            put("watchSeconds", watchSeconds)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.watchReport(requestBody)
        }
    }

    /**
     * 上报评论或者回复
     */
    suspend fun reportCommentOrReply(
        commentId: Long?, replyId: Long?
    ): VideoHttpResponse<Any?> {
        // Each id is sent only if it is non-null. If both are null, an empty map is still sent to
        // reportComment.
        val params = HashMap<String, Any?>().apply {
            commentId?.let { value ->
                put("commentId", value)
            }
            replyId?.let { value ->
                put("replyId", value)
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.reportComment(requestBody)
        }
    }

    /**
     * 回复评论
     */
    suspend fun replyComment(
        seriesId: Long,
        episId: Long,
        content: String,
        commentId: Long,
        replyId: Long?
    ): VideoHttpResponse<CommentReplyDataEntity> {
        // A null replyId leaves the field out, so the request carries only the parent commentId;
        // otherwise it also names the reply being answered.
        val params = HashMap<String, Any?>().apply {
            put("seriesId", seriesId)
            put("episId", episId)
            put("content", content)
            put("commentId", commentId)
            replyId?.let { value ->
                put("replyId", value)
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.replyComment(requestBody)
        }
    }

    /**
     * 移除历史记录
     */
    suspend fun removeHistory(
        seriesList: List<Long>
    ): VideoHttpResponse<Int> {
        // The ids list goes under the key "ids" as given; an empty list is sent as well and is not
        // short-circuited here.
        val params = HashMap<String, Any?>().apply {
            put("ids", seriesList)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.removeLatestWatchByIds(requestBody)
        }
    }

    /**
     * 移除追剧记录
     */
    suspend fun removeFollowSeries(
        seriesList: List<Long>
    ): VideoHttpResponse<Boolean> {
        // Removes series from the follow list, the reverse of saveFollowSeries.
        val params = HashMap<String, Any?>().apply {
            put("ids", seriesList)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.removeFollowSeriesByIds(requestBody)
        }.also {
            // On success, the same list the caller passed is posted on the removeFollowSeries
            // channel so observers can drop those entries.
            if (it.isSuccess) {
                LiveEventBus.get<List<Long>>("removeFollowSeries").post(seriesList)
            }
        }
    }

    /**
     * 查询评论回复列表
     */
    suspend fun queryReplyDetailList(
        commentId: Long, pageIndex: Int, pageSize: Int
    ): VideoHttpResponse<CommentReplyPagesEntity> {
        // pageIndex is sent under the key pageNo; this method passes the value through without
        // adjusting it.
        val params = HashMap<String, Any?>().apply {
            put("commentId", commentId)
            put("pageNo", pageIndex)
            put("pageSize", pageSize)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.queryCommentDetail(requestBody)
        }
    }

    /**
     * 查询评论列表
     */
    suspend fun queryCommentList(
        seriesId: Long, episId: Long, pageIndex: Int, pageSize: Int
    ): VideoHttpResponse<SeriesCommentEntity> {
        // Requests one page of comments for a specific episode, identified by both seriesId and
        // episId.
        val params = HashMap<String, Any?>()
        params["seriesId"] = seriesId
        params["episId"] = episId
        params["pageNo"] = pageIndex
        params["pageSize"] = pageSize

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.queryCommentList(requestBody)
        }
    }

    /**
     * 查询当前账号的最大限制免费卡信息
     */
    suspend fun queryAccountMaxLimitFreeCard(seriesId: Long): VideoHttpResponse<AccountMaxLimitFreeCard> {
        // Looks up the free-card limit for the current account in the context of one series.
        val params = HashMap<String, Any?>()
        params["seriesId"] = seriesId

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.queryAccountMaxLimitFreeCard(requestBody)
        }
    }

    /**
     * 广告行为事件
     */
    suspend fun pushADEvent(
        precisionType: Int,
        revenuePrecision: String,
        valueMicros: Double,
        currencyCode: String,
        adUnitId: String,
        mediationAdapterClassName: String,
        position: Int,
        adsPlatform: Int,
    ): VideoHttpResponse<Any?> {
        // Sends the same fields as adRevenueUpload except isFirst, but to the separate adEvent
        // endpoint.
        val params = HashMap<String, Any?>()
        params["precisionType"] = precisionType
        params["revenuePrecision"] = revenuePrecision
        // valueMicros stays a Double and is passed through without any unit conversion.
        params["valueMicros"] = valueMicros
        params["currencyCode"] = currencyCode
        params["adUnitId"] = adUnitId
        params["mediationAdapterClassName"] = mediationAdapterClassName
        params["position"] = position
        params["adsPlatform"] = adsPlatform

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.adEvent(requestBody)
        }

    }

    /**
     * 点赞
     */
    suspend fun likeEpis(
        seriesId: Long,
        episId: Long,
        isLike: Boolean
    ): VideoHttpResponse<ThumbUpNumApiEntity> {
        // The same endpoint handles both liking and unliking; isLike chooses between them.
        val params = HashMap<String, Any?>().apply {
            this["seriesId"] = seriesId
            this["episId"] = episId
            this["isLike"] = isLike
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.thumbUpNum(requestBody)
        }
    }

    /**
     * 获取福利列表
     */
    suspend fun getWelfareGuide(
    ): VideoHttpResponse<WelfareGuideEntity> {
        // The endpoint takes no parameters, so an empty map is serialized as the body.
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(hashMapOf<String, Any>())
            apiService.welfareGuide(requestBody)
        }
    }

    /**
     * 获取观看记录列表
     */
    suspend fun getWatchHistory(
        pageIndex: Int, pageSize: Int = 10
    ): VideoHttpResponse<WatchHistoryApiEntity> {
        // pageSize defaults to 10, so getWatchHistory(2) asks for page 2 with 10 items.
        val params = HashMap<String, Any?>().apply {
            this["pageNo"] = pageIndex
            this["pageSize"] = pageSize
        }

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.latestWatchPage(requestBody)
        }
    }

    /**
     * 获取解锁记录列表
     */
    suspend fun getUnlockRecord(
        pageIndex: Int, pageSize: Int = 10
    ): VideoHttpResponse<UnlockRecordApiEntity> {
        // Uses the same paging fields and default size as getWatchHistory, but against the
        // unlock-record endpoint.
        val params = HashMap<String, Any?>().apply {
            this["pageNo"] = pageIndex
            this["pageSize"] = pageSize
        }

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.unlockRecordPage(requestBody)
        }
    }

    /**
     * 获取播放清单
     */
    suspend fun getPlaylist(
        pageIndex: Int, pageSize: Int
    ): VideoHttpResponse<PlaylistApiEntity> {
        // The follow list is served by followSeriesPage, the same list that saveFollowSeries and
        // removeFollowSeries change.
        val params = HashMap<String, Any?>().apply {
            this["pageNo"] = pageIndex
            this["pageSize"] = pageSize
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.followSeriesPage(requestBody)
        }
    }

    /**
     * Both pageSize and type have defaults, 10 and 0. For example, getBonusRecord(1) sends pageNo
     * 1, pageSize 10 and type 0.
     */
    suspend fun getBonusRecord(
        pageIndex: Int, pageSize: Int = 10, type: Int = 0
    ): VideoHttpResponse<BonusRecordApiEntity> {
        val params = HashMap<String, Any?>().apply {
            this["pageNo"] = pageIndex
            this["pageSize"] = pageSize
            this["type"] = type
        }

        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.bonusRecord(requestBody)
        }
    }

    /**
     * 获取广告配置
     */
    suspend fun getADConfig(): VideoHttpResponse<ADConfigEntity> {
        val params = HashMap<String, Any?>().apply {
            // The stored install time is divided by 1000 before sending. If the value is an
            // integer, the remainder is dropped, so 5500 becomes 5.
            this["installTime"] = AppPrefs.installTime / 1000
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.adConfigs(requestBody)
        }
    }



    /**
     * 额外任务
     */
    suspend fun extraTaskReport(
        detail: Long,
        seriesId: Long? = null,
        episId: Long? = null,
        extraTaskType: Int? = null,
        taskId: String? = null,
    ): VideoHttpResponse<SignInResultApiEntity> {
        // The detail argument is sent under the key detailId and is always present. The four
        // optional arguments are added only when non-null, so a call with just detail sends a
        // single field.
        val params = HashMap<String, Any?>().apply {
            this["detailId"] = detail
            seriesId?.let {
                this["seriesId"] = it
            }
            episId?.let {
                this["episId"] = it
            }
            extraTaskType?.let {
                this["extraTaskType"] = it
            }
            taskId?.let {
                this["taskId"] = it
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.extraTaskReport(requestBody)
        }
    }

    /**
     * 删除评论或者回复
     */
    suspend fun deleteCommentOrReply(
        commentOrReplyId: Long
    ): VideoHttpResponse<Any?> {
        // Unlike the other calls, no map or body is built here; the id goes straight to
        // deleteComment.
        return VideoHttpRequest.httpExecuteWithRetry {
            apiService.deleteComment(commentOrReplyId)
        }
    }

    /**
     * 评论汇总
     */
    suspend fun commentSummary(
        pageIndex: Int, pageSize: Int
    ): VideoHttpResponse<CommentSummaryEntity> {
        // Fetches one page of the comment summary, using the same pageNo and pageSize keys as the
        // other paged calls.
        val params = HashMap<String, Any?>().apply {
            this["pageNo"] = pageIndex
            this["pageSize"] = pageSize
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.getCommentSummary(requestBody)
        }
    }

    /**
     * 评论或者回复是否存在
     */
    suspend fun commentOrSeriesExist(
        seriesId: Long, episId: Long,
        commentId: Long?,
        replyId: Long?
    ): VideoHttpResponse<Any?> {
        // seriesId and episId are always sent, and commentId and replyId only when non-null, so a
        // request can check an episode alone or a specific comment or reply within it.
        val params = HashMap<String, Any?>().apply {
            this["seriesId"] = seriesId
            this["episId"] = episId
            commentId?.let { nonNullCommentId ->
                this["commentId"] = nonNullCommentId
            }
            replyId?.let { nonNullReplyId ->
                this["replyId"] = nonNullReplyId
            }
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.commentExist(requestBody)
        }
    }

    /**
     * 评论或者回复点赞
     */
    suspend fun commentOrReplyLike(
        like: Boolean, commentId: Long?, replyId: Long?
    ): VideoHttpResponse<Any?> {
        // Each id is added only if present, while like is always sent. With both ids null, the
        // body holds just the like flag.
        val params = HashMap<String, Any?>().apply {
            commentId?.let {
                put("commentId", commentId)
            }
            replyId?.let {
                put("replyId", replyId)
            }
            put("like", like)
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.likeComment(requestBody)
        }
    }

    /**
     * 评论及回复数
     */
    suspend fun commentAndReplyTotal(seriesId: Long, episId: Long): VideoHttpResponse<Long> {
        // Returns a single Long total for comments and replies on one episode.
        val params = HashMap<String, Any?>().apply {
            this["seriesId"] = seriesId
            this["episId"] = episId
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.getCommentTotal(requestBody)
        }
    }

    suspend fun buyEpis(
        seriesId: Long, episId: Long, episNum: Int, isPlayAhead: Boolean
    ): VideoHttpResponse<Boolean> {
        // isPlayAhead is sent alongside the episode identity and number so the purchase is tied to
        // that exact episode.
        val params = HashMap<String, Any?>().apply {
            this["seriesId"] = seriesId
            this["episId"] = episId
            this["episNum"] = episNum
            this["isPlayAhead"] = isPlayAhead
        }
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.buyEpis(requestBody)
        }
    }

    suspend fun adRevenueUpload(
        precisionType: Int,
        revenuePrecision: String,
        valueMicros: Double,
        currencyCode: String,
        adUnitId: String,
        mediationAdapterClassName: String,
        position: Int,
        adsPlatform: Int,
        isFirst: Int
    ): VideoHttpResponse<Any> {
        // Builds the same nine-field shape as pushADEvent, plus isFirst, and sends it to
        // uploadAdRevenue. isFirst is an Int and is passed through as given.
        val params = HashMap<String, Any?>()
        params["precisionType"] = precisionType
        params["revenuePrecision"] = revenuePrecision
        params["valueMicros"] = valueMicros
        params["currencyCode"] = currencyCode
        params["adUnitId"] = adUnitId
        params["mediationAdapterClassName"] = mediationAdapterClassName
        params["position"] = position
        params["adsPlatform"] = adsPlatform
        params["isFirst"] = isFirst
        return VideoHttpRequest.httpExecuteWithRetry {
            val requestBody = VideoHttpRequest.createRequestBody(params)
            apiService.uploadAdRevenue(requestBody)
        }
    }
}
