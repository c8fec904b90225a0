/*
 * Draws the view's image clipped to a rounded rectangle whose four corners are sized separately,
 * then an optional border stroke, then an optional foreground colour fill over the same rounded
 * outline. Attributes are read once in init. The border and corner setters recompute the inner
 * radii, the two rectangles and the two paths in that order, because each step feeds the next.
 * onSizeChanged rebuilds the rectangles and paths for the new size, and onDraw builds a fresh
 * bitmap shader each frame to scale the image into the content area. A non-zero ratio makes
 * onMeasure derive the height from the width.
 */
package com.tormelin.moboshort.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.tormelin.moboshort.R
import kotlin.math.max

/**
 * 四角圆角 图片 View
 *
 */
class RoundCornerImageView constructor(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatImageView(context, attrs) {

    /**
     * Fills borderPath with foregroundColor after the image and border, so the tint covers both.
     */
    private var foregroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }


    /**
     * Gets a new BitmapShader on every draw, so the content path is painted with the image instead
     * of a flat colour.
     */
    private var bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var borderPaint: Paint = Paint().apply {
        isAntiAlias = true // 抗锯齿
        style = Paint.Style.STROKE // 仅描边效果
    }

    /**
     * Both rectangles and paths stay empty until the first onSizeChanged, because they are built
     * from the view's width and height.
     */
    private var borderRect = RectF()
    private val borderPath = Path()
    private var contentRect = RectF()
    private val contentPath = Path()
    /**
     * Shared across draws. Null means the bitmap already matches the content size and needs no
     * transform.
     */
    private var shaderMatrix: Matrix? = Matrix()

    private var _foregroundColor = 0

    /**
     * 前景色
     */
    var foregroundColor: Int
        get() = _foregroundColor
        set(value) {
            _foregroundColor = value
            invalidate()
        }

    private var _borderColor = 0

    /**
     * 边框颜色
     */
    var borderColor: Int
        get() = _borderColor
        set(value) {
            _borderColor = value
            invalidate()
        }

    private var _borderWidth = 0f

    /**
     * 边框宽度
     */
    var borderWidth: Float
        get() = _borderWidth
        set(value) {
            // Border width moves both the rectangle insets and the inner radii, so all three are
            // rebuilt before redrawing.
            _borderWidth = value
            updateInnerRadii()
            updateBorderRects()
            updateClipPaths()
            invalidate()
        }

    private var _radius = 0f

    /**
     * 圆角
     */
    var radius: Float
        get() = _radius
        set(value) {
            // Overwrites all four corners. The rectangles are not rebuilt because they depend only
            // on size and border width.
            setAllRadius(value)
            updateInnerRadii()
            updateClipPaths()
            invalidate()
        }

    private var _topLeftRadius = 0f

    var topLeftRadius: Float
        get() = _topLeftRadius
        set(value) {
            _topLeftRadius = value
            updateInnerRadii()
            updateClipPaths()
            invalidate()
        }

    private var _topRightRadius = 0f

    var topRightRadius: Float
        get() = _topRightRadius
        set(value) {
            _topRightRadius = value
            updateInnerRadii()
            updateClipPaths()
            invalidate()
        }

    private var _bottomLeftRadius = 0f

    var bottomLeftRadius: Float
        get() = _bottomLeftRadius
        set(value) {
            _bottomLeftRadius = value
            updateInnerRadii()
            updateClipPaths()
            invalidate()
        }

    private var _bottomRightRadius = 0f

    var bottomRightRadius: Float
        get() = _bottomRightRadius
        set(value) {
            _bottomRightRadius = value
            updateInnerRadii()
            updateClipPaths()
            invalidate()
        }

    private var _ratio = 0f

    /**
     * 允许设置 View 的 宽与高 比例
     * 高度 = 宽度 / 比例
     */
    var ratio: Float
        get() = _ratio
        set(value) {
            _ratio = value
            invalidate()
        }

    /**
     * Corner radii used for contentPath, each being the matching outer radius less half the border
     * width.
     */
    private var innerBottomLeftRadius = 0f
    private var innerBottomRightRadius = 0f
    private var innerTopRightRadius = 0f
    private var innerTopLeftRadius = 0f
    private var innerRadius = 0f

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.RoundCornerImageView
        )

        _foregroundColor = typedArray.getColor(R.styleable.RoundCornerImageView_foreground, 0)
        _borderWidth = typedArray.getDimension(R.styleable.RoundCornerImageView_border_width, 0f)
        _borderColor = typedArray.getColor(R.styleable.RoundCornerImageView_border_color, 0)
        _radius = typedArray.getDimension(R.styleable.RoundCornerImageView_radius, 0f)
        _topLeftRadius = typedArray.getDimension(R.styleable.RoundCornerImageView_top_left_radius, 0f)
        _topRightRadius = typedArray.getDimension(R.styleable.RoundCornerImageView_top_right_radius, 0f)
        _bottomLeftRadius = typedArray.getDimension(R.styleable.RoundCornerImageView_bottom_left_radius, 0f)
        _bottomRightRadius = typedArray.getDimension(R.styleable.RoundCornerImageView_bottom_right_radius, 0f)

        // A positive uniform radius overrides all four per-corner attributes. With radius 0, the
        // per-corner values stay as read.
        if (radius > 0) {
            setAllRadius(radius)
        }

        // Rectangles and paths are not built here because width and height are still 0;
        // onSizeChanged builds them.
        updateInnerRadii()
        _ratio = typedArray.getFloat(R.styleable.RoundCornerImageView_ratio, 0f)
        typedArray.recycle()
    }

    private fun setAllRadius(value: Float) {
        _radius = value
        _topLeftRadius = value
        _topRightRadius = value
        _bottomLeftRadius = value
        _bottomRightRadius = value
    }


    /**
     * Returns a BitmapDrawable's own bitmap. Any other drawable is rendered into a new bitmap:
     * ARGB_8888 when it may be translucent, RGB_565 when opaque. A ColorDrawable reports no
     * intrinsic size, so it gets a fixed 2x2 bitmap, which the shader matrix later scales.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        val config = if (drawable.opacity != PixelFormat.OPAQUE)
            Bitmap.Config.ARGB_8888
        else Bitmap.Config.RGB_565

        val bitmap =
            if (drawable is ColorDrawable) Bitmap.createBitmap(2, 2, config) else Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                config
            )

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Math.round rounds halves upward, e.g. 2.5 to 3 and -2.5 to -2.
     */
    fun roundToInt(f: Float): Int {
        return Math.round(f)
    }

    /**
     * A stroke is centred on its path, so borderRect is inset by half the border to keep the
     * stroke inside the view. contentRect is inset by the full width. Example: 200x100 view with
     * border 4 gives borderRect (2,2,198,98) and contentRect (4,4,196,96).
     */
    fun updateBorderRects() {
        borderRect = RectF(
            borderWidth / 2f,
            borderWidth / 2f,
            width - borderWidth / 2f,
            height - borderWidth / 2f
        )
        contentRect = RectF(
            borderWidth,
            borderWidth,
            width - borderWidth,
            height - borderWidth
        )
    }

    /**
     * addRoundRect takes radii as x/y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. Rebuild both paths after the rectangles or any radius change.
     */
    fun updateClipPaths() {
        borderPath.reset()
        borderPath.addRoundRect(
            borderRect,
            floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            ),
            Path.Direction.CW
        )
        borderPath.close()

        contentPath.reset()
        contentPath.addRoundRect(
            contentRect,
            floatArrayOf(
                innerTopLeftRadius, innerTopLeftRadius,
                innerTopRightRadius, innerTopRightRadius,
                innerBottomRightRadius, innerBottomRightRadius,
                innerBottomLeftRadius, innerBottomLeftRadius
            ),
            Path.Direction.CW
        )
        contentPath.close()
    }

    /**
     * Keeps the content curve in line with the inner edge of the stroke. Example: radius 20 with
     * border 4 gives inner radius 18.
     */
    fun updateInnerRadii() {
        innerRadius = radius - (borderWidth / 2f)
        innerTopLeftRadius = topLeftRadius - (borderWidth / 2f)
        innerTopRightRadius = topRightRadius - (borderWidth / 2f)
        innerBottomLeftRadius = bottomLeftRadius - (borderWidth / 2f)
        innerBottomRightRadius = bottomRightRadius - (borderWidth / 2f)
    }


    /**
     * Wraps the drawable's bitmap in a clamped shader whose matrix maps it onto the content area.
     * FIT_XY stretches each axis separately; every other scale type scales uniformly to cover the
     * area and centres the overflow.
     */
    fun createBitmapShader(drawable: Drawable): BitmapShader {
        val bitmap = drawableToBitmap(drawable)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // Content area is the view minus the border on both sides, e.g. 200x100 with border 4
        // gives 192x92.
        val drawableWidth = roundToInt(width - 2 * borderWidth)
        val drawableHeight = roundToInt(height - 2 * borderWidth)
        val fillDrawable =
            (bitmapWidth < 0 || drawableWidth == bitmapWidth) && (bitmapHeight < 0 || drawableHeight == bitmapHeight)
        val scale: Float
        var dx = 0.0f
        var dy = 0.0f
        val scaleX = drawableWidth.toFloat() / bitmapWidth.toFloat()
        val scaleY = drawableHeight.toFloat() / bitmapHeight.toFloat()
        // Taking the larger factor makes the bitmap cover the whole content area, cropping the
        // other axis.
        scale = max(scaleX.toDouble(), scaleY.toDouble()).toFloat()
        when {
            bitmapWidth > 0 && bitmapHeight > 0 -> {
                drawable.setBounds(0, 0, bitmapWidth, bitmapHeight)
                if (fillDrawable) {
                    shaderMatrix = null
                } else {
                    // A bitmap that filled the target earlier left no matrix, so one is made again.
                    if (shaderMatrix == null) shaderMatrix = Matrix()
                    if (ScaleType.FIT_XY == scaleType) {
                        shaderMatrix?.setScale(scaleX, scaleY)
                        shaderMatrix?.postTranslate(borderWidth, borderWidth)
                    } else {
                        // Example: a 100x100 bitmap into 192x92 gives 9200 versus 19200, so the
                        // else branch runs. Scale is 1.92 and dy = (92 - 192) * 0.5 = -50, so the
                        // overflow is split evenly above and below.
                        if (bitmapWidth * drawableHeight > drawableWidth * bitmapHeight) {
                            dx = (drawableWidth.toFloat() - bitmapWidth.toFloat() * scale) * 0.5f
                        } else {
                            dy = (drawableHeight.toFloat() - bitmapHeight.toFloat() * scale) * 0.5f
                        }
                        // setScale replaces the whole matrix, so translations from an earlier
                        // frame do not pile up.
                        shaderMatrix?.setScale(scale, scale)
                        shaderMatrix?.postTranslate(borderWidth + dx, borderWidth + dy)
                    }
                }
            }
            else -> {
                // Reached only when the bitmap reports a non-positive width or height.
                drawable.setBounds(0, 0, drawableWidth, drawableHeight)
                shaderMatrix = null
            }
        }
        // A null matrix leaves the shader untransformed, with the bitmap's origin at the view's
        // top-left corner.
        shader.setLocalMatrix(shaderMatrix)
        return shader
    }

    /**
     * The lint warning is suppressed because createBitmapShader allocates a shader, and for
     * non-bitmap drawables a bitmap, on every draw.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // Any Throwable raised while drawing is caught and dropped, leaving whatever was drawn
        // before it.
        try {
            when {
                // With no border and all radii zero there is nothing to clip, so the stock
                // ImageView drawing is used.
                borderWidth == 0f && radius == 0f && topLeftRadius == 0F && topRightRadius == 0F && bottomLeftRadius == 0F && bottomRightRadius == 0F -> {
                    super.onDraw(canvas)
                }
                drawable == null -> {
                    super.onDraw(canvas)
                }
                else -> {
                    // draw bitmap
                    borderPaint.color = borderColor
                    borderPaint.strokeWidth = borderWidth
                    bitmapPaint.shader = createBitmapShader(drawable)// 图片绘制
                    canvas.drawPath(contentPath, bitmapPaint) // 画内容的圆角

                    if (borderWidth > 0f) {
                        canvas.drawPath(borderPath, borderPaint) // 画圆角环绕线
                    }
                }
            }
            // Runs after every branch. A zero colour (fully transparent) skips the fill.
            if (foregroundColor != 0x00000000) {
                foregroundPaint.color = foregroundColor
                canvas.drawPath(borderPath, foregroundPaint)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Example: width 300 and ratio 1.5 give height 200. The height spec and the width spec's mode
     * are not consulted.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratio == 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val width: Int = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, roundToInt(width / ratio))
        }
    }

    /**
     * Only the size changed, so the inner radii stay valid; rectangles must be rebuilt before the
     * paths that use them.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBorderRects()
        updateClipPaths()
    }
}
