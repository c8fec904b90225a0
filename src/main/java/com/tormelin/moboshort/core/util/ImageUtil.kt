/*
 * Builds rounded visuals: a bitmap copy clipped to rounded corners, and GradientDrawable or
 * ShapeDrawable backgrounds with per-corner radii, optional gradient, border and right-to-left
 * mirroring. The single-radius gradient and solid helpers delegate to their per-corner versions.
 * Each per-corner version expands its four radii into the eight-value x/y array the drawables
 * expect.
 */
package com.tormelin.moboshort.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape

object ImageUtil {
    /**
     * Returns null for a null or recycled bitmap; otherwise it draws into a new ARGB_8888 bitmap
     * of the same size and leaves the input as it is.
     */
    fun roundBitmap(bitmap: Bitmap?, cornerRadius: Float): Bitmap? {
        if (bitmap == null || bitmap.isRecycled()) return null

        // 1. 创建目标Bitmap
        val output: Bitmap = Bitmap.createBitmap(
            bitmap.getWidth(),
            bitmap.getHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas: Canvas = Canvas(output)

        // 2. 设置画笔
        val paint: Paint = Paint()
        val rect: Rect = Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
        val rectF: RectF = RectF(rect)

        // 3. 绘制圆角矩形作为遮罩
        paint.setAntiAlias(true)
        paint.isFilterBitmap = true
        paint.isDither = true
        // The rounded rectangle is drawn first as the mask. SRC_IN then keeps bitmap pixels only
        // where the mask is opaque, so swapping the two draws would lose the rounding.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)

        // 4. 设置Xfermode并绘制原始图片
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        canvas.drawBitmap(bitmap, rect, rect, paint)

        // 5. 返回处理后的圆角图片
        return output
    }

    fun roundedGradient(
        radius: Float,
        orientation: GradientDrawable.Orientation,
        beginColor: Int,
        endColor: Int,
        centerColor: Int? = null,
        borderColor: Int = 0,
        borderWidth: Float = 0f,
        isRtl: Boolean = false
    ): GradientDrawable {
        return roundedGradientCorners(
            radius, radius, radius, radius,
            orientation, beginColor, endColor, centerColor,
            borderColor, borderWidth, isRtl
        )
    }

    /**
     * Radii are taken clockwise (top-left, top-right, bottom-right, bottom-left), unlike
     * roundedSolidCorners and roundedShapeCorners, which take bottom-left before bottom-right.
     */
    fun roundedGradientCorners(
        topLeftRadius: Float,
        topRightRadius: Float,
        bottomRightRadius: Float,
        bottomLeftRadius: Float,
        orientation: GradientDrawable.Orientation,
        beginColor: Int,
        endColor: Int,
        centerColor: Int?,
        borderColor: Int,
        borderWidth: Float,
        isRtl: Boolean
    ): GradientDrawable {
        // 根据RTL参数调整圆角顺序
        val (tlRadius, trRadius, brRadius, blRadius) = if (!isRtl) {
            // RTL mirrors left and right, e.g. top-left 8, top-right 0, bottom-right 0,
            // bottom-left 8 becomes top-left 0, top-right 8, bottom-right 8, bottom-left 0.
            arrayOf(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius)
        } else {
            // RTL: 交换左右圆角以支持从右到左布局
            arrayOf(topRightRadius, topLeftRadius, bottomLeftRadius, bottomRightRadius)
        }
        
        // The color list holds two entries, or three when a center color is given, and it is
        // placed between begin and end.
        val colors: MutableList<Int> = ArrayList<Int>()
        colors.add(beginColor)
        if (centerColor != null) {
            colors.add(centerColor)
        }
        colors.add(endColor)

        val drawable: GradientDrawable = GradientDrawable(orientation, colors.toIntArray())
        // cornerRadii takes an x and a y radius per corner in clockwise order from top-left; equal
        // pairs give circular corners.
        drawable.cornerRadii = floatArrayOf(
            tlRadius, tlRadius,  // top-left
            trRadius, trRadius,  // top-right
            brRadius, brRadius,  // bottom-right
            blRadius, blRadius   // bottom-left
        )

        // The stroke width is truncated, e.g. 1.5 becomes 1, and a width of zero or less draws no
        // border, so borderColor is then ignored.
        if (borderWidth > 0) {
            drawable.setStroke(borderWidth.toInt(), borderColor)
        }

        return drawable
    }

    fun roundedSolid(
        radius: Float,
        backgroundColor: Int,
        borderColor: Int = 0,
        borderWidth: Float = 0f,
        isRtl: Boolean = false
    ): GradientDrawable {
        return roundedSolidCorners(
            radius, radius, radius, radius, backgroundColor, borderColor, borderWidth, isRtl
        )
    }

    /**
     * Parameter order is top-left, top-right, bottom-left, bottom-right; roundedSolid passes one
     * value to all four, so the order only matters for direct callers.
     */
    fun roundedSolidCorners(
        topLeftRadius: Float,
        topRightRadius: Float,
        bottomLeftRadius: Float,
        bottomRightRadius: Float,
        backgroundColor: Int,
        borderColor: Int = 0,
        borderWidth: Float = 0f,
        isRtl: Boolean = false
    ): GradientDrawable {
        // 根据RTL参数调整圆角顺序
        val (tlRadius, trRadius, blRadius, brRadius) = if (!isRtl) {
            // RTL swaps within each row, e.g. top-left 8 and bottom-left 8 with the right corners
            // 0 ends up rounding only the right side.
            arrayOf(topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius)
        } else {
            // RTL: 交换左右圆角以支持从右到左布局
            arrayOf(topRightRadius, topLeftRadius, bottomRightRadius, bottomLeftRadius)
        }

        val drawable: GradientDrawable = GradientDrawable()
        drawable.setColor(backgroundColor)
        // The destructured names are rearranged here into the drawable's clockwise order, so
        // bottom-right is listed before bottom-left.
        drawable.cornerRadii = floatArrayOf(
            tlRadius, tlRadius,  // top-left
            trRadius, trRadius,  // top-right
            brRadius, brRadius,  // bottom-right
            blRadius, blRadius   // bottom-left
        )

        if (borderWidth > 0) {
            drawable.setStroke(borderWidth.toInt(), borderColor)
        }

        return drawable
    }

    fun roundedShape(color: Int, radius: Float = 0f, isRtl: Boolean = false): ShapeDrawable {
        // With one radius on every corner, mirroring changes nothing, so both branches build the
        // same array.
        val outerRadii: FloatArray = if (!isRtl) {
            // LTR: 正常布局
            floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        } else {
            // RTL: 从右到左布局
            floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        }
        // Null inset and inner radii make a plain filled rounded rectangle with no hole.
        val roundRect: RoundRectShape = RoundRectShape(outerRadii, null, null)
        val shapeDrawable: ShapeDrawable = ShapeDrawable(roundRect)
        shapeDrawable.paint.setColor(color)
        return shapeDrawable
    }

    /**
     * Radii default to 0, so any corner not given stays square.
     */
    fun roundedShapeCorners(
        color: Int,
        topLeftRadius: Float = 0f,
        topRightRadius: Float = 0f,
        bottomLeftRadius: Float = 0f,
        bottomRightRadius: Float = 0f,
        isRtl: Boolean = false
    ): ShapeDrawable {
        // 根据RTL参数调整圆角顺序
        val (tlRadius, trRadius, blRadius, brRadius) = if (!isRtl) {
            arrayOf(topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius)
        } else {
            // RTL: 交换左右圆角以支持从右到左布局
            arrayOf(topRightRadius, topLeftRadius, bottomRightRadius, bottomLeftRadius)
        }

        // RoundRectShape expects 8 values: {tl_x, tl_y, tr_x, tr_y, br_x, br_y, bl_x, bl_y}
        val outerRadii = floatArrayOf(
            tlRadius, tlRadius,  // top-left
            trRadius, trRadius,  // top-right
            brRadius, brRadius,  // bottom-right
            blRadius, blRadius   // bottom-left
        )
        val roundRect: RoundRectShape = RoundRectShape(outerRadii, null, null)
        val shapeDrawable: ShapeDrawable = ShapeDrawable(roundRect)
        shapeDrawable.paint.setColor(color)
        return shapeDrawable
    }

    /** A filled oval of the given size in pixels, e.g. a small dot marking a selected item. */
    fun createOval(fillColor: Int, width: Int, height: Int): GradientDrawable {
        // setSize gives the oval width × height as its intrinsic size, which views that size
        // themselves from their drawable rely on.
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(fillColor)
        drawable.setSize(width, height)
        return drawable
    }
}
