/*
 * String keys for app-wide events, grouped in one object so that every sender and receiver refers
 * to the same value instead of retyping it. Each constant is only a key, so events are matched by
 * its string value and not by the constant's name. @Keep stops code shrinking from removing or
 * renaming the object.
 */
package com.tormelin.moboshort.core.serviceprovider

import androidx.annotation.Keep

@Keep
object LiveEventBusConstants {

    /**
     * All values in this object are distinct, so no two events can be confused by key.
     */
    const val USER_CHANGED: String = "userChanged"

    const val UMP_CHANGED: String = "umpChanged"

    const val USER_INFO_UPDATE: String = "userInfoUpdate"

    const val REQUEST_UMP_INIT: String = "requestUMPInit"

    /**
     * A recharge ends with exactly one of these three keys: success, failure or cancel.
     */
    const val RECHARGE_SUCCESS: String = "rechargeSuccess"

    const val RECHARGE_FAILED: String = "rechargeFailed"

    const val RECHARGE_CANCEL: String = "rechargeCancel"

    /**
     * 刷新礼券列表
     */
    const val LIMITED_CARD_EXPIRES: String = "limitedCardExpires"

    /**
     * 请求激励广告
     */
    const val PLAY_VIDEO_REQUEST_WATCH_REWARD_AD: String = "playVideoRequestWatchRewardAD"

    /**
     * 播放暂停或者返回
     */
    const val PLAY_WILL_POP: String = "playWillPop"

    /**
     * 请求外链广告
     */
    const val PLAY_VIDEO_REQUEST_WATCH_LINK_AD: String = "playVideoRequestWatchLinkAD"

    /**
     * 更新播放进度
     */
    const val UPDATE_WATCH_HISTORY: String = "updateWatchHistory"

    /**
     * 更新播放倍率
     */
    const val PLAY_RATE_CHANGE: String = "playRateChange"

    /**
     * 更新播放分辨率
     */
    const val PLAY_RESOLUTION_CHANGE: String = "playResolutionChange"

    /**
     * 检测并提示续约会员
     */
    const val CHECK_AND_SHOW_VIP_PLAY_HINT: String = "checkAndShowVIPPlayHint"

    /**
     * 通知MainActivity重新构建
     */
    const val REBUILD_MAIN_ACTIVITY: String = "rebuildMainActivity"

    /**
     * 新增追剧保存提醒
     */
    const val SAVE_FOLLOW_SERIES: String = "saveFollowSeries"

    /**
     * 删除追剧保存提醒
     */
    const val REMOVE_FOLLOW_SERIES: String = "removeFollowSeries"

    /**
     * The value leaves out the CHECK prefix of the name, and only the value decides which events
     * match.
     */
    const val CHECK_RESET_SERIES_STORE: String = "resetSeriesStore"

    const val GO_TO_SERIES_STORE_RANK: String = "goToSeriesStoreRank"

    /**
     * This key and the one below form a show/dismiss pair for the same floating view.
     */
    const val PLAYER_PAGE_FLOAT_VIEW_SHOW: String = "playerPageFloatViewShow"

    const val PLAYER_PAGE_FLOAT_VIEW_DISMISS: String = "playerPageFloatViewDismiss"

    const val CHECK_NOTIFICATION_PERMISSION: String = "checkNotificationPermission"

    /**
     * 用于保存在VideoActivity缓存的支付结果
     * */
    const val SAVE_LOCAL_PAY_RESULT_TO_VIDEO_ACTIVITY: String = "saveLocalPayResultToVideoActivity"

    const val LAST_WATCH_SERIES_CHANGE: String = "lastWatchSeriesChange"

    /**
     * 更新开福利页面的数据
     */
    const val UPDATE_BONUS_CENTER_DATA: String = "updateBonusCenterData"

}
