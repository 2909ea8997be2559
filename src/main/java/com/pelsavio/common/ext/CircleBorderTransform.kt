package com.pelsavio.common.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * Draws a stroked ring on top of the circle that CircleCrop produces, so the border lies inside
 * the cropped bitmap rather than enlarging it.
 */
class CircleBorderTransform(private val borderWidth: Float, borderColor: Int) : CircleCrop() {

    //在圆形bitmap上使用Canvas#drawCircle绘制边框

    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        borderPaint.color = borderColor
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val circleBitmap = super.transform(pool, toTransform, outWidth, outHeight)

        //创建画布，并绘制边框圆形
        val canvas = Canvas(circleBitmap)
        val x = outWidth / 2f
        val y = outHeight / 2f

        // A stroke is centred on the path, so the radius is pulled in by half the width to keep
        // the whole ring inside. For example, 100x80 with width 4 gives min(50, 40) - 2 = 38.
        val radius = (x.coerceAtMost(y) - borderWidth / 2).toFloat()

        // The canvas draws straight onto the bitmap returned by CircleCrop, and that same bitmap
        // is returned.
        canvas.drawCircle(x, y, radius, borderPaint)

        //解除画布与bitmap的关联
        canvas.setBitmap(null)

        return circleBitmap
    }
}
