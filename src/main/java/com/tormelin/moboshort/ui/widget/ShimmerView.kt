/*
 * Slides a bitmap mask horizontally across the view, driven by a ValueAnimator whose value in
 * -1..1 is stored in progress and read by onDraw. The mask comes from a drawable resource (XML
 * attribute or setShimmerImage) or from a caller's Drawable, and is rasterized into shimmerBitmap.
 * startShimmer needs a laid-out view and a mask. When the animation ends or stopShimmer runs, the
 * bitmap is recycled, so a resource mask is reloaded on the next start, while a Drawable mask must
 * be set again. Size changes can auto-start the animation, visibility changes pause and resume it,
 * and detaching stops it.
 */
package com.tormelin.moboshort.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.tormelin.moboshort.R

/**
 * 可指定 DrawableRes 图片作为遮罩，支持即用即销毁（动画或drawable都可）。
 *
 * - 通过 setShimmerImage(@DrawableRes drawableRes: Int) 或 setShimmerImage(drawable: Drawable) 设置遮罩。
 * - 通过 startShimmer() 启动动画，stopShimmer() 停止并销毁drawable。
 * - onDetachedFromWindow 自动清理动画&内存。
 */
class ShimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var shimmerResId: Int = 0
    private var shimmerBitmap: Bitmap? = null
    private var animator: ValueAnimator? = null
    /**
     * -1 places the mask one scaled width left of the view, fully out of sight; it is reset to -1
     * when the animation ends.
     */
    private var progress: Float = -1f

    // 可设置属性
    private var duration: Long = 1200L
    /**
     * Passed to ValueAnimator.repeatCount, so the default 1 plays the pass twice: 2 × 1200 ms =
     * 2400 ms before the mask is freed.
     */
    private var repeatCount: Int = 1
    private var autoStart: Boolean = false
    /**
     * True from a successful startShimmer until the animator's end listener runs; it blocks a
     * second start and gates resume in onVisibilityChanged.
     */
    private var started: Boolean = false

    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        isDither = true
    }

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ShimmerView, 0, 0)
        try {
            // Attributes are read by position in the styleable array, with defaults matching the
            // field initializers.
            shimmerResId = a.getResourceId(1, 0)
            duration = a.getInteger(2, 1200).toLong()
            repeatCount = a.getInteger(3, 1)
            autoStart = a.getBoolean(0, false)
        } finally {
            a.recycle()
        }
    }

    fun setDuration(durationMillis: Long) {
        duration = durationMillis
        // Also updates the current animator, if one exists.
        animator?.duration = durationMillis
    }

    fun setRepeatCount(count: Int) {
        repeatCount = count
        animator?.repeatCount = count
    }

    /**
     * 启动动画。等宽高、遮罩都准备好才会start
     */
    fun startShimmer() {
        if (started) return
        // Width is 0 before layout; when autoStart is set, onSizeChanged retries once a size is
        // known.
        if (width == 0 || height == 0) return
        // The bitmap is recycled at each animation end, so a resource mask is reloaded here; a
        // mask set from a Drawable leaves shimmerResId at 0 and cannot be reloaded.
        if (shimmerBitmap == null && shimmerResId != 0) loadShimmerBitmap()
        if (shimmerBitmap == null) return

        animator = ValueAnimator.ofFloat(-1f, 1f).apply {
            duration = this@ShimmerView.duration
            repeatCount = this@ShimmerView.repeatCount
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                progress = animation.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Runs on a natural end and also after cancel, so stopShimmer clears started
                // through this listener.
                override fun onAnimationEnd(animation: Animator) {
                    started = false
                    progress = -1f
                    shimmerBitmap?.recycle()
                    shimmerBitmap = null
                    invalidate()
                }
            })
            start()
        }
        started = true
    }

    /**
     * 停止动画并销毁资源
     */
    fun stopShimmer() {
        // Only a running animator calls its end listener on cancel; the lines below free the
        // bitmap either way.
        animator?.cancel()
        animator = null
        shimmerBitmap?.recycle()
        shimmerBitmap = null
    }

    /**
     * 通过资源ID设置遮罩
     */
    fun setShimmerImage(@DrawableRes drawableRes: Int) {
        // Skips the reload when the same resource is already rasterized.
        if (this.shimmerResId == drawableRes && shimmerBitmap != null) return
        this.shimmerResId = drawableRes
        loadShimmerBitmap()
        invalidate()
    }

    /**
     * 通过Drawable设置遮罩（由调用者负责drawable生命周期，ShimmerView渲染后不会回收）
     */
    fun setShimmerImage(drawable: Drawable) {
        // Clearing the id keeps startShimmer from replacing this bitmap with a resource mask.
        this.shimmerResId = 0
        shimmerBitmap = drawableToBitmap(drawable)
        invalidate()
    }

    private fun loadShimmerBitmap() {
        if (shimmerResId == 0) return
        shimmerBitmap?.recycle()
        shimmerBitmap = null
        // Any exception while loading leaves shimmerBitmap null, so startShimmer returns without
        // animating.
        try {
            val drawable = ContextCompat.getDrawable(context, shimmerResId)?.mutate()
            if (drawable != null) {
                shimmerBitmap = when (drawable) {
                    is BitmapDrawable -> drawable.bitmap?.let {
                        // A mutable copy is kept so that recycling shimmerBitmap later never
                        // recycles the drawable's own bitmap; a null or recycled bitmap falls back
                        // to rasterizing.
                        if (it.isRecycled) null else it.copy(it.config, true)
                    } ?: drawableToBitmap(drawable)
                    else -> drawableToBitmap(drawable)
                }
            }
        } catch (_: Exception) {
            // 资源无效
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Intrinsic size is -1 for drawables without one, such as colors; coercing to 1 yields a
        // 1×1 bitmap instead of an invalid size.
        val bmp = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopShimmer()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = shimmerBitmap ?: return
        if (bmp.isRecycled) return

        canvas.save()
        canvas.clipRect(0, 0, width, height)
        // The mask is scaled to the view's height, keeping its aspect ratio: a 50×100 bitmap in a
        // 200 px tall view gets scale 2 and scaledWidth 100.
        val scale = height.toFloat() / bmp.height
        val scaledWidth = bmp.width * scale
        // Maps -1..1 to 0..1. With view width 300 and scaled mask width 100, progress -1 gives offset
        // -100, 0 gives 100, and 1 gives 300.
        val realProgress = (progress + 1f) / 2f
        val offset = realProgress * (width + scaledWidth) - scaledWidth
        // A null source rectangle draws the whole bitmap into dst.
        val src = null
        val dst = RectF(offset, 0f, offset + scaledWidth, height.toFloat())
        canvas.drawBitmap(bmp, src, dst, paint)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (autoStart && w > 0 && h > 0 && !started) {
            startShimmer()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Pausing keeps started true, so the animation resumes from where it stopped once the view
        // is visible again.
        if (visibility != VISIBLE) {
            animator?.pause()
        } else if (started) {
            animator?.resume()
        }
    }
}
