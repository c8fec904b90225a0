/*
 * Declares the account-side Retrofit calls. They cover comments and replies, followed series,
 * watch history and unlock records, wallet bonuses and episode buys, watch tasks and ad configs,
 * likes, sign-in tasks, notifications and ad revenue. All but two are suspend POSTs that send a
 * caller-built RequestBody and parse the reply into VideoHttpResponse with the model in their
 * type. deleteComment puts its id in the URL path and has no body parameter. uploadPic is
 * multipart and takes a ready MultipartBody.Part, whose own headers name the form field, so the
 * @Part annotation carries no name.
 */
package com.tormelin.moboshort.repository.service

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
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface UserApiService {

    /**
     * Returns paged replies for one comment as CommentReplyPagesEntity. replyComment returns a
     * CommentReplyDataEntity instead.
     */
    @POST("message/app/comment/queryDetail")
    suspend fun queryCommentDetail(@Body requestBody: RequestBody): VideoHttpResponse<CommentReplyPagesEntity>

    /**
     * Parses the list reply into SeriesCommentEntity. Any filter or paging keys must be in the
     * body, since the method takes no other arguments.
     */
    @POST("message/app/comment/queryList")
    suspend fun queryCommentList(@Body requestBody: RequestBody): VideoHttpResponse<SeriesCommentEntity>

    /**
     * The count comes back as a bare Long, so totals beyond the Int range still fit.
     */
    @POST("message/app/comment/total")
    suspend fun getCommentTotal(@Body requestBody: RequestBody): VideoHttpResponse<Long>

    /**
     * Served under message/app/user/comment, not message/app/comment, so a path change for the
     * comment calls must cover this one separately.
     */
    @POST("message/app/user/comment/summary")
    suspend fun getCommentSummary(@Body requestBody: RequestBody): VideoHttpResponse<CommentSummaryEntity>


    /**
     * Submitting returns a typed CommentDataEntity rather than a flag, as replyComment does with
     * its own reply model.
     */
    @POST("message/app/comment/submit")
    suspend fun submitComment(@Body requestBody: RequestBody): VideoHttpResponse<CommentDataEntity>

    /**
     * commentExist, likeComment, deleteComment and reportComment all declare Any? as data. A null
     * or absent data field is accepted, so callers must judge success from VideoHttpResponse
     * rather than from data.
     */
    @POST("message/app/comment/exist")
    suspend fun commentExist(@Body requestBody: RequestBody): VideoHttpResponse<Any?>

    @POST("message/app/comment/reply")
    suspend fun replyComment(@Body requestBody: RequestBody): VideoHttpResponse<CommentReplyDataEntity>

    @POST("message/app/comment/like")
    suspend fun likeComment(@Body requestBody: RequestBody): VideoHttpResponse<Any?>

    /**
     * Retrofit replaces {id} with the Long's text form. For example, id 42 posts to
     * message/app/comment/42/delete.
     */
    @POST("message/app/comment/{id}/delete")
    suspend fun deleteComment(@Path("id") id: Long):VideoHttpResponse<Any?>

    /**
     * Like likeComment, the report outcome is Any?, so nothing beyond the wrapper is typed.
     */
    @POST("message/app/comment/report")
    suspend fun reportComment(@Body requestBody: RequestBody): VideoHttpResponse<Any?>

    /**
     * 上传图片
     * @param file
     */
    @Multipart
    @POST("account/app/account/uploadPic")
    suspend fun uploadPic(@Part file: MultipartBody.Part): VideoHttpResponse<UploadImageApiEntity>


    /**
     * 保存关注剧集
     */
    @POST("account/app/followSeries/save")
    suspend fun saveFollowSeries(@Body requestBody: RequestBody): VideoHttpResponse<Boolean>


    /**
     * 关注剧集
     */
    @POST("account/app/followSeries/page")
    suspend fun followSeriesPage(@Body requestBody: RequestBody): VideoHttpResponse<PlaylistApiEntity>

    /**
     * 批量删除心愿单
     */
    @POST("account/app/followSeries/removeByIds")
    suspend fun removeFollowSeriesByIds(@Body requestBody: RequestBody): VideoHttpResponse<Boolean>


    /**
     * 最近观看
     */
    @POST("account/app/latestWatch/page")
    suspend fun latestWatchPage(@Body requestBody: RequestBody): VideoHttpResponse<WatchHistoryApiEntity>


    /**
     * 批量删除观看历史
     */
    @POST("account/app/latestWatch/removeByIds")
    suspend fun removeLatestWatchByIds(@Body requestBody: RequestBody): VideoHttpResponse<Int>


    /**
     * 已解锁订阅记录列表
     */
    @POST("account/app/seriesUnlock/page")
    suspend fun unlockRecordPage(@Body requestBody: RequestBody): VideoHttpResponse<UnlockRecordApiEntity>


    /**
     * Ad events post to the message service's push path, not to the account paths used by
     * adConfigs and uploadAdRevenue.
     */
    @POST("message/app/push/adEvent")
    suspend fun adEvent(@Body requestBody: RequestBody): VideoHttpResponse<Any?>


    /**
     * 看剧赚
     */
    @POST("account/app/wallet/bonusRecord")
    suspend fun bonusRecord(@Body requestBody: RequestBody): VideoHttpResponse<BonusRecordApiEntity>


    /**
     * 看剧赚解锁单集
     */
    @POST("account/app/wallet/buyEpis")
    suspend fun buyEpis(@Body requestBody: RequestBody): VideoHttpResponse<Boolean>


    /**
     * 广告配置
     */
    @POST("account/app/watchTask/adConfigs/v2")
    suspend fun adConfigs(@Body requestBody: RequestBody): VideoHttpResponse<ADConfigEntity>


    /**
     * 上报看视频进度
     */
    @POST("account/app/watchTask/watchReport")
    suspend fun watchReport(@Body requestBody: RequestBody): VideoHttpResponse<WatchTaskResultEntity>

    /**
     * 观看任务领取奖励
     */
    @POST("account/app/watchTask/bonusGet")
    suspend fun bonusGet(@Body requestBody: RequestBody): VideoHttpResponse<SignTaskGetBonusResultEntity>

    /**
     * As with saveFollowSeries and buyEpis, the result is a bare Boolean. A false data value and a
     * failed call must each be checked by the caller.
     */
    @POST("account/app/episHistory/save")
    suspend fun saveEpisHistory(@Body requestBody: RequestBody): VideoHttpResponse<Boolean>


    /**
     * 总点赞数
     */
    @POST("account/app/accountLike/thumbUpNum")
    suspend fun thumbUpNum(@Body requestBody: RequestBody): VideoHttpResponse<ThumbUpNumApiEntity>


    /**
     * 签到任务记录
     */
    @POST("account/app/signIn/extraTaskReport")
    suspend fun extraTaskReport(@Body requestBody: RequestBody): VideoHttpResponse<SignInResultApiEntity>


    /**
     * 签到福利单次任务
     */
    @POST("account/app/signIn/welfareGuide")
    suspend fun welfareGuide(@Body requestBody: RequestBody): VideoHttpResponse<WelfareGuideEntity>



    /**
     * app通知上报
     */
    @POST("account/app/account/signNotify")
    suspend fun signNotify(@Body requestBody: RequestBody): VideoHttpResponse<Any>


    /**
     * 每日使用上限服务配置
     */
    @POST("account/app/account/queryAccountMaxLimitFreeCard")
    suspend fun queryAccountMaxLimitFreeCard(@Body requestBody: RequestBody): VideoHttpResponse<AccountMaxLimitFreeCard>


    /**
     * 上报广告收益
     */
    @POST("account/app/ad/adRevenueUpload")
    suspend fun uploadAdRevenue(@Body requestBody: RequestBody): VideoHttpResponse<Any>
}
