/*
 * Draws timed subtitles over a video. Building the view starts a background download of an
 * encrypted subtitle file, which is decrypted, parsed into a SubtitleModel and handed to the main
 * thread. The player then calls updateSubtitles with the play time, which keeps the cues active at
 * that moment and redraws when that set changes. It also calls setFrameSize with the video canvas
 * size, which records the fitted video size. draw lays out each active cue with its own or the
 * default style, placing it by scaling a region given in 720x1280 design coordinates onto the
 * fitted video area.
 */
package com.tormelin.moboshort.player.subtitle.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Size
import android.view.View

import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.util.AESCBCUtils
import com.tormelin.moboshort.core.util.CipherUtil
import com.tormelin.moboshort.core.util.spToPx
import com.tormelin.moboshort.player.subtitle.srt.ExtSubtitleStyle
import com.tormelin.moboshort.player.subtitle.srt.SRTParser
import com.tormelin.moboshort.player.subtitle.srt.Subtitle
import com.tormelin.moboshort.player.subtitle.srt.SubtitleModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubtitleView(context: Context, private val strUrl: String, val episId: Long) : View(context, null) {
    companion object {
        /**
         * 字幕排版区域的坐标记载的位置是以720*1280为基准的，这里我们设置一个基准尺寸。
         * region 的位置坐标会基于这个基准缩放到当前页面呈现的尺寸。
         */
        val designSize = Size(720, 1280)
    }

    /**
     * 字幕文件数据
     */
    private var subtitleModel: SubtitleModel? = null

    /**
     * 字幕文件加载任务
     */
    private var loadJob: Job? = null

    /**
     * 字幕更新刷新的字幕数据
     */
    private var subtitles: List<Subtitle> = emptyList()

    /**
     * 播放视频的画布大小
     */
    private var frameSize: Size = Size(720, 1280)

    /**
     * 视频适配后的尺寸
     */
    private var fittedSize: Size = Size(0, 0)

    /**
     * The download starts as soon as the view is built, so the caller must call cancelLoad if the
     * view is dropped before loading ends.
     */
    init {
        loadSubTitle()
    }

    /**
     * 播放器当前呈现视频的画布尺寸，通过这个尺寸的变化去动态调整位置
     *
     * @param size  视频呈现画布的尺寸
     * @param isCover 是否以cover方式适配
     */
    fun setFrameSize(size: Size, isCover: Boolean) {
        // A zero dimension would make the width/height ratio zero or infinite, so such sizes are
        // ignored and the previous fit is kept.
        if (size.width == 0 || size.height == 0) {
            return
        }
        frameSize = size
        // frameSize has just been set to size, so the ratio is size.width / size.height; for
        // 720x1280 that is 0.5625. The fit uses the view's own width and height, so it only gives
        // real numbers once the view has been laid out.
        computeFitSize(size.width / frameSize.height.toDouble(), isCover)
        invalidate()
    }

    /**
     * 刷新字幕
     */
    fun updateSubtitles(playTime: Long) {
        // Nothing is shown until the model has loaded; before that, this call is a no-op.
        subtitleModel?.apply {
            val list = mutableListOf<Subtitle>()
            subtitles.forEach {
                // Both ends are inclusive: a cue with timeIn 1000 and timeOut 2000 is still shown
                // at playTime 2000.
                if (it.timeIn <= playTime && it.timeOut >= playTime) {
                    list.add(it)
                }
            }
            // The list is compared by content, so repeated calls within the same cue keep the same
            // list and skip the redraw.
            if (list != this@SubtitleView.subtitles) {
                this@SubtitleView.subtitles = list.toList()
                invalidate()
            }
        }
    }

    /**
     * 取消字幕文件加载
     */
    fun cancelLoad() {
        loadJob?.cancel()
    }

    /**
     * 加载远程字幕数据
     */
    fun loadSubTitle() {
        // Loading needs both a non-blank URL and a non-zero episode id; otherwise subtitleModel
        // stays null and nothing is ever drawn.
        if (strUrl.isNotBlank() && episId != 0L) {
            loadJob = KtCoroutineUtil.globalIOCoroutineScope.launch {
                // The cache file name is the MD5 of the URL, so the same URL always writes to the
                // same file.
                val filePath = CDConfigs.cacheDir + "/${CipherUtil.md5(strUrl)}"
                if (VideoHttpRequest.downloadFileSafe(strUrl, filePath) && File(filePath).exists()) {
                    val aesKey =
                        "keyseed${episId.toString().takeLast(9)}"
                    AESCBCUtils.decryptAesEcb(
                        aesKey,
                        File(filePath).readText(),
                        aesKey
                    )?.run {
                        val model = SRTParser.parseSubtitles(this, true)
                        // The model is assigned on the main thread, where draw and updateSubtitles
                        // read it. No redraw happens here; cues appear on the next updateSubtitles
                        // call.
                        withContext(Dispatchers.Main) {
                            subtitleModel = model
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据字幕区域和当前视图尺寸计算字幕的绘制位置
     *
     * @param region    字幕区域（基于基准尺寸）
     * @param viewSize  当前视图的尺寸
     * @return  Triple(左边距，右边距，顶部偏移量)
     */
    fun computePosition(region: Size?, viewSize: Size): Triple<Int, Int, Int>? {
        if (region == null) {
            return null
        }
        // Region values become fractions of the design size. For example, a region of (72, 960)
        // gives w = 0.1 and h = 0.75.
        val w = (region.width.toDouble() / designSize.width)
        val h = (region.height.toDouble() / designSize.height)
        var leftPad = 0
        val topPad: Int
        // A width that differs from the fitted width means the bars are on the sides, so the
        // padding is horizontal; otherwise it is vertical. While fittedSize is still 0x0, leftPad
        // equals the whole view width, so the left margin becomes width/2 + 3.
        if (fittedSize.width != viewSize.width) {
            leftPad = viewSize.width - fittedSize.width
            topPad = 0
        } else {
            topPad = viewSize.height - fittedSize.height
        }
        return try {
            // Left and right margins are the same value. For a 1080x1920 view fitted to 1080x1920
            // with w = 0.1 and h = 0.75, the result is (111, 111, 1440).
            Triple(
                (w * (viewSize.width - leftPad) + leftPad / 2).toInt() + 3,
                (w * (viewSize.width - leftPad) + leftPad / 2).toInt() + 3,
                (h * (viewSize.height - topPad) + topPad / 2).toInt()
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 根据屏幕宽高和视频原始数据，获取FIT适配后的尺寸。
     */
    fun computeFitSize(ratio: Double, isCover: Boolean) {
        var targetWidth = width.toDouble()
        // ratio is width/height, so the first try keeps the full view width. For a 1080x1920 view
        // and a ratio of 1.777, targetHeight is about 607.
        var targetHeight = targetWidth / ratio
        // Cover grows the height to fill the view, giving about 3413x1920 in that example. Fit
        // shrinks it only when it overflows, so it stays about 1080x607.
        if (isCover) {
            if (targetHeight < height) {
                targetHeight = height.toDouble()
                targetWidth = targetHeight * ratio
            }
        } else {
            if (targetHeight > height) {
                targetHeight = height.toDouble()
                targetWidth = targetHeight * ratio
            }
        }
        fittedSize = Size(targetWidth.toInt(), targetHeight.toInt())
    }

    /**
     * 绘制字幕
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        subtitleModel?.apply {
            // The outer this is named so that the filtered active list is used, not a member of
            // the model.
            this@SubtitleView.subtitles.forEach { item ->
                val extStyle = subtitleStyle.extStyle[item.id.toString()] as ExtSubtitleStyle?
                val strokeWidth = extStyle?.storkWidth ?: subtitleStyle.storkWidth
                val storkColor = extStyle?.storkColor ?: subtitleStyle.storkColor
                val textSize = extStyle?.textSize ?: subtitleStyle.textSize
                val aligment = when(extStyle?.gravity) {
                    "1" -> {
                        // 左对齐
                        Layout.Alignment.ALIGN_NORMAL
                    }
                    "2" -> {
                        // 右对齐
                        Layout.Alignment.ALIGN_OPPOSITE
                    }
                    else -> {
                        // 居中对齐
                        Layout.Alignment.ALIGN_CENTER
                    }
                }
                val textColor = extStyle?.textColor ?: subtitleStyle.textColor

                val storkPaint = TextPaint().apply {
                    val sw = strokeWidth
                    // The stroke paint is widened by 4 px beyond the configured width, so the
                    // outline still shows around the fill.
                    this.strokeWidth = sw.toFloat() + 4f
                    color = storkColor
                    this.textSize = textSize.toFloat().spToPx()
                    style = Paint.Style.STROKE
                    extStyle?.run {
                        if (isBold == true && isItalics == true) {
                            this@apply.typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
                        } else if (isBold == true) {
                            this@apply.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        } else if (isItalics == true) {
                            this@apply.typeface = Typeface.defaultFromStyle(Typeface.ITALIC)
                        }
                    }
                }

                // A cue's own extended style region wins over the cue's region, and that wins over
                // the default style region. If none is set, the fallback uses 10% margins on each
                // side and 75% of the view height.
                val region = extStyle?.region ?: item.region ?: subtitleStyle.region
                val startPoint = computePosition(region, Size(width, height))
                    ?: Triple((width * 0.1).toInt(), (width * 0.1).toInt(), (height * 0.75).toInt())

                // 描边和填充共用同一个排版，先用描边画笔绘制，再切换为填充画笔绘制
                val text = StaticLayout(
                    item.text, storkPaint,
                    maxOf(width - startPoint.first - startPoint.second, 50),
                    aligment, 1.0f, 0.0f, false
                )

                // The stroke pass is skipped for a zero width, but the layout was still built with
                // the stroke paint.
                if (strokeWidth > 0) {
                    text.drawLayout(canvas, startPoint.first.toFloat(), startPoint.third.toFloat())
                }

                // Changing the layout's own paint to FILL draws the same text lines over the
                // outline, so the stroke shows only at the edges.
                text.paint.apply {
                    style = Paint.Style.FILL
                    color = textColor
                }

                text.drawLayout(canvas, startPoint.first.toFloat(), startPoint.third.toFloat())
            }
        }
    }
}

/**
 * 扩展方法，用来绘制多行文本
 */
fun StaticLayout.drawLayout(canvas: Canvas?, x: Float, y: Float) {
    if (canvas == null) return
    // The canvas state is saved so the translation affects only this layout.
    val save = canvas.save()
    canvas.translate(x, y)
    try {
        draw(canvas)
    } finally {
        // Restoring in finally puts the canvas matrix back even if drawing throws.
        canvas.restoreToCount(save)
    }
}
