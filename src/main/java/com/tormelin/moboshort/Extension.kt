/*
 * Extension functions for repeated UI and tracking chores: they switch the list helper's leading
 * and trailing load states, color the system bars, build a rounded background drawable from a
 * view's XML attributes, load images, and report analytics events. The functions share no state.
 * Each one reads its receiver and arguments and passes the result to QuickAdapterHelper,
 * SystemBar, ImageUtil, CDImageLoader or SensorsDataHelper.reportEvent. Item events carry series
 * and list context, while element events carry only the page and element ids and names.
 */
package com.tormelin.moboshort

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.tormelin.component.systembar.SystemBar
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.imageloader.CDImageLoader
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.model.SeriesEntity

/**
 * 显示加载更多完成（重新开始可加载状态）
 */
fun QuickAdapterHelper.showLoadMoreComplete() {
    // Sets the leading (list-start) load state, not the trailing one; endOfPaginationReached =
    // false marks further pages as still loadable.
    leadingLoadState = LoadState.NotLoading(endOfPaginationReached = false)
}

/**
 * 显示没有更多数据
 */
fun QuickAdapterHelper.showNoMoreData() {
    // Leading load state with pagination ended; the trailing counterpart is showNoMoreDataIdle.
    leadingLoadState = LoadState.NotLoading(endOfPaginationReached = true)
}

/**
 * White status and navigation bars with dark icons and text, for light-themed screens.
 */
fun SystemBar.setLightSystemBar() {
    setStatusBarColor(Color.WHITE)
    setNavigationBarColor(Color.WHITE)
    setStatusBarTextColorDark(true)
    setNavigationBarTextColorDark(true)
}

/**
 * Black bars with light icons and text; this mirrors setLightSystemBar, so a change to one usually
 * belongs in the other as well.
 */
fun SystemBar.setDarkSystemBar() {
    setStatusBarColor(Color.BLACK)
    setNavigationBarColor(Color.BLACK)
    setStatusBarTextColorDark(false)
    setNavigationBarTextColorDark(false)
}

/**
 * 创建圆角背景
 */
fun View.createRoundBackground(attrs: AttributeSet?): GradientDrawable {
    // The numbers passed to getDimension, getColor, getInt and hasValue below are positional
    // indices into the RoundBaseView styleable array, so they must follow its attribute order if
    // attributes are added or reordered. Missing dimensions default to 0, and missing colors
    // default to transparent.
    context.obtainStyledAttributes(attrs, R.styleable.RoundBaseView).apply {
        val topLeftRadius = getDimension(10, 0f)
        val topRightRadius = getDimension(11, 0f)
        val bottomLeftRadius = getDimension(5, 0f)
        val bottomRightRadius = getDimension(6, 0f)
        val radius = getDimension(9, 0f)
        val strokeColor = getColor(3, Color.TRANSPARENT)
        val strokeWidth = getDimension(4, 0f)
        val solidColor = getColor(1, Color.TRANSPARENT)
        // The three gradient colors are nullable so that an unset attribute can be told apart from
        // an explicit transparent color; hasValue makes that distinction.
        val startColor = if (hasValue(2)) {
            getColor(2, Color.TRANSPARENT)
        } else {
            null
        }
        val centerColor = if (hasValue(7)) {
            getColor(7, Color.TRANSPARENT)
        } else {
            null
        }
        val endColor = if (hasValue(8)) {
            getColor(8, Color.TRANSPARENT)
        } else {
            null
        }
        // Gradient angle in degrees, default 0; only the multiples of 45 from 0 to 315 map to
        // their own direction below.
        val gradientAngle = getInt(0, 0)

        // 如果设置了统一的圆角半径，则使用该值
        val finalTopLeftRadius = if (radius > 0f) radius else topLeftRadius
        // Example: a radius of 8 with a top-right radius of 4 gives 8 on all four corners, while a
        // radius of 0 keeps each corner's own value, including 0 for square corners.
        val finalTopRightRadius = if (radius > 0f) radius else topRightRadius
        val finalBottomLeftRadius = if (radius > 0f) radius else bottomLeftRadius
        val finalBottomRightRadius = if (radius > 0f) radius else bottomRightRadius

        // 回收TypedArray
        recycle()

        // 如果设置了渐变颜色，则创建渐变背景
        return if (startColor != null && endColor != null) {
            // This call passes the bottom-right radius before the bottom-left one, while
            // roundedSolidCorners below takes bottom-left first, so corner changes must be made in
            // each call separately. The last argument tells ImageUtil whether the view is laid out
            // right-to-left.
            ImageUtil.roundedGradientCorners(
                finalTopLeftRadius,
                finalTopRightRadius,
                finalBottomRightRadius,
                finalBottomLeftRadius,
                when (gradientAngle) {
                    // Example: 90 gives BOTTOM_TOP, while an angle such as 30 or 360 matches no
                    // branch and falls to TOP_BOTTOM, the same as 270.
                    0 -> GradientDrawable.Orientation.LEFT_RIGHT
                    45 -> GradientDrawable.Orientation.BL_TR
                    90 -> GradientDrawable.Orientation.BOTTOM_TOP
                    135 -> GradientDrawable.Orientation.BR_TL
                    180 -> GradientDrawable.Orientation.RIGHT_LEFT
                    225 -> GradientDrawable.Orientation.TR_BL
                    270 -> GradientDrawable.Orientation.TOP_BOTTOM
                    315 -> GradientDrawable.Orientation.TL_BR
                    else -> GradientDrawable.Orientation.TOP_BOTTOM
                },
                startColor,
                endColor,
                centerColor,
                strokeColor,
                strokeWidth,
                layoutDirection == View.LAYOUT_DIRECTION_RTL
            )
        } else {
            // Solid fill with solidColor, which stays transparent when that attribute is unset.
            ImageUtil.roundedSolidCorners(
                finalTopLeftRadius,
                finalTopRightRadius,
                finalBottomLeftRadius,
                finalBottomRightRadius,
                solidColor,
                strokeColor,
                strokeWidth,
                layoutDirection == View.LAYOUT_DIRECTION_RTL,
            )
        }
    }
}

/**
 * 显示加载更多空闲状态（可点击加载更多）
 */
fun QuickAdapterHelper.showLoadMoreIdle() {
    // Trailing (list-end) footer in its idle, can-load-more state.
    trailingLoadState = LoadState.NotLoading(endOfPaginationReached = false)
}

/**
 * 隐藏加载更多脚部视图
 */
fun QuickAdapterHelper.hideLoadMoreFooter() {
    // LoadState.None removes the footer entirely instead of showing an end-of-list state.
    trailingLoadState = LoadState.None
}

/**
 * 显示"没有更多数据"状态
 */
fun QuickAdapterHelper.showNoMoreDataIdle() {
    // Trailing state with pagination ended, unlike showNoMoreData, which sets the leading state.
    trailingLoadState = LoadState.NotLoading(endOfPaginationReached = true)
}

/**
 * ImageView 扩展函数，简化加图片操作
 *
 * @param url 需要加载的图片 URL
 * @param placeholderResId 占位图资源 ID，默认为 R.drawable.bg_default_cover
 * @param errorResId 加载失败时显示的图片资源 ID，默认为 -1
 * @param fallbackResId 备用图片资源 ID，默认为 -1
 * @param skipMemoryCache 是否跳过内存缓存，默认取自 CDImageLoader
 * @param skipDiskCache 是否跳过磁盘缓存，默认为 false
 * @param allowAutoRgb565 是否允许根据场景自动选择 RGB_565 格式，默认为 false
 * @param forceRgb565 是否强制使用 RGB_565 格式，默认为 false
 * @param disableHardware 是否禁用硬件位图，默认为 false
 */
fun ImageView.loadImage(
    url: String,
    placeholderResId: Int = R.drawable.bg_default_cover,
    errorResId: Int = -1,
    fallbackResId: Int = -1,
    skipMemoryCache: Boolean = CDImageLoader.getDebuggable(),
    skipDiskCache: Boolean = false,
    allowAutoRgb565: Boolean = false,
    forceRgb565: Boolean = false,
    disableHardware: Boolean = false
) {
    // Forwards every argument unchanged to CDImageLoader.displayImage. The skipMemoryCache default
    // is read from CDImageLoader.getDebuggable() on each call rather than fixed once, and the -1
    // resource defaults are passed through as they are.
    CDImageLoader.displayImage(
        imageView = this,
        data = url,
        placeholderResId = placeholderResId,
        errorResId = errorResId,
        fallbackResId = fallbackResId,
        skipMemoryCache = skipMemoryCache,
        skipDiskCache = skipDiskCache,
        allowAutoRgb565 = allowAutoRgb565,
        forceRgb565 = forceRgb565,
        disableHardware = disableHardware
    )
}

// ============ SensorsData 上报辅助 ============

/**
 * 上报 itemExposure 事件
 */
fun SensorsDataHelper.trackItemExposure(
    seriesEntity: SeriesEntity,
    pageEvent: Event,
    elementEvent: Event,
    elementType: Int? = null,
    channelId: String? = null,
    channelName: String? = null,
    listId: String? = null,
    listStyle: String? = null,
    listName: String? = null,
    listIndex: Int? = null,
    activityId: String? = null,
    eventStrategyId: String? = null,
    groupId: String? = null,
    programmeId: String? = null
) {
    // Keys with null or blank values are left out rather than sent empty; listIndex and
    // elementType are checked only for null, so a value of 0 is still sent.
    val props = HashMap<String, Any>()
    props["page_id"] = pageEvent.id
    props["page_name"] = pageEvent.name
    props["element_id"] = elementEvent.id
    props["element_name"] = elementEvent.name
    elementType?.let { props["element_type"] = it }
    // The series id is sent as a string, and is_shortplayshelf carries isFollow as it is.
    props["shortplay_id"] = seriesEntity.seriesId.toString()
    props["is_shortplayshelf"] = seriesEntity.isFollow
    if (!channelId.isNullOrBlank()) props["channel_id1"] = channelId
    if (!channelName.isNullOrBlank()) props["channel_name"] = channelName
    if (!listId.isNullOrBlank()) props["list_id1"] = listId
    if (!listStyle.isNullOrBlank()) props["list_style"] = listStyle
    if (!listName.isNullOrBlank()) props["list_name"] = listName
    if (listIndex != null) props["list_index"] = listIndex
    if (!activityId.isNullOrBlank()) props["activity_id"] = activityId
    if (!eventStrategyId.isNullOrBlank()) props["event_strategy_id"] = eventStrategyId
    if (!groupId.isNullOrBlank()) props["group_id"] = groupId
    if (!seriesEntity.types.isNullOrEmpty()) {
        // Example: types ["Romance", "Drama"] becomes "Romance,Drama"; a null or empty list omits
        // list_class.
        props["list_class"] = seriesEntity.types.joinToString(separator = ",") { it }
    }
    if (!programmeId.isNullOrBlank()) props["programme_id"] = programmeId
    // The property building matches trackItemClick key for key and only the event name differs, so
    // changes to one should be mirrored in the other.
    reportEvent("itemExposure", props)
}

/**
 * 上报 itemClick 事件
 */
fun SensorsDataHelper.trackItemClick(
    seriesEntity: SeriesEntity,
    pageEvent: Event,
    elementEvent: Event,
    elementType: Int? = null,
    channelId: String? = null,
    channelName: String? = null,
    listId: String? = null,
    listStyle: String? = null,
    listName: String? = null,
    listIndex: Int? = null,
    activityId: String? = null,
    eventStrategyId: String? = null,
    groupId: String? = null,
    programmeId: String? = null
) {
    // Same property rules as trackItemExposure: blank strings are dropped, and null-checked Ints
    // still send 0.
    val props = HashMap<String, Any>()
    props["page_id"] = pageEvent.id
    props["page_name"] = pageEvent.name
    props["element_id"] = elementEvent.id
    props["element_name"] = elementEvent.name
    elementType?.let { props["element_type"] = it }
    props["shortplay_id"] = seriesEntity.seriesId.toString()
    props["is_shortplayshelf"] = seriesEntity.isFollow
    if (!channelId.isNullOrBlank()) props["channel_id1"] = channelId
    if (!channelName.isNullOrBlank()) props["channel_name"] = channelName
    if (!listId.isNullOrBlank()) props["list_id1"] = listId
    if (!listStyle.isNullOrBlank()) props["list_style"] = listStyle
    if (!listName.isNullOrBlank()) props["list_name"] = listName
    if (listIndex != null) props["list_index"] = listIndex
    if (!activityId.isNullOrBlank()) props["activity_id"] = activityId
    if (!eventStrategyId.isNullOrBlank()) props["event_strategy_id"] = eventStrategyId
    if (!groupId.isNullOrBlank()) props["group_id"] = groupId
    if (!seriesEntity.types.isNullOrEmpty()) {
        props["list_class"] = seriesEntity.types.joinToString(separator = ",") { it }
    }
    if (!programmeId.isNullOrBlank()) props["programme_id"] = programmeId
    reportEvent("itemClick", props)
}

/**
 * 上报 elementExposure 事件（简化版，不含列表信息）
 */
fun SensorsDataHelper.trackElementExposure(
    pageEvent: Event,
    elementEvent: Event
) {
    // Sends exactly these four keys, without any series or list properties.
    reportEvent("elementExposure", hashMapOf(
        "page_id" to pageEvent.id,
        "page_name" to pageEvent.name,
        "element_id" to elementEvent.id,
        "element_name" to elementEvent.name
    ))
}

/**
 * 上报 elementClick 事件（简化版，不含列表信息）
 */
fun SensorsDataHelper.trackElementClick(
    pageEvent: Event,
    elementEvent: Event
) {
    // Same four keys as trackElementExposure, reported under elementClick.
    reportEvent("elementClick", hashMapOf(
        "page_id" to pageEvent.id,
        "page_name" to pageEvent.name,
        "element_id" to elementEvent.id,
        "element_name" to elementEvent.name
    ))
}


/**
 * After a page has been applied: lets the trailing load-state adapter check whether the list
 * fills the screen, so that a short list does not keep loading on its own.
 */
fun QuickAdapterHelper.reloadTrailingLoadState(){
    // Does nothing when the helper has no trailing adapter.
    trailingLoadStateAdapter?.checkDisableLoadMoreIfNotFullPage()
}
