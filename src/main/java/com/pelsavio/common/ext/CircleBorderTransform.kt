/*
 * Extends Glide's CircleCrop. The parent first crops the input into a circular bitmap, and then a
 * stroked circle is drawn onto that same bitmap as the border. The border width and colour also
 * feed equals, hashCode and the disk cache key, so transforms with different borders get separate
 * cache entries.
 */
package com.pelsavio.common.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import java.nio.ByteBuffer
import java.security.MessageDigest

class CircleBorderTransform(private val borderWidth: Float, borderColor: Int) : CircleCrop() {

    //在圆形bitmap上使用Canvas#drawCircle绘制边框

    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The STROKE style makes drawCircle paint only a ring of the given width, which leaves the
     * cropped image inside it untouched.
     */
    init {
        borderPaint.color = borderColor
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val circleBitmap = super.transform(pool, toTransform, outWidth, outHeight)

        //创建画布，并绘制边框圆形
        val canvas = Canvas(circleBitmap)
        val x = circleBitmap.width / 2f
        val y = circleBitmap.height / 2f

        // A stroke is centred on the path, so the radius is pulled in by half the width to keep
        // the whole ring inside. For example, an 80x80 bitmap with width 4 gives min(40, 40) - 2 = 38.
        val radius = (x.coerceAtMost(y) - borderWidth / 2).toFloat()

        canvas.drawCircle(x, y, radius, borderPaint)

        //解除画布与bitmap的关联
        canvas.setBitmap(null)

        return circleBitmap
    }

    /**
     * Two instances match only when both width and colour are equal, which are the same fields
     * hashed in hashCode and written into the disk cache key.
     */
    override fun equals(other: Any?): Boolean =
        other is CircleBorderTransform && other.borderWidth == borderWidth && other.borderPaint.color == borderPaint.color

    override fun hashCode(): Int = (ID.hashCode() * 31 + borderWidth.hashCode()) * 31 + borderPaint.color

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // Eight bytes hold the 4-byte float width followed by the 4-byte int colour, which fills
        // the buffer exactly.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(borderWidth).putInt(borderPaint.color).array())
    }

    companion object {
        private const val ID = "com.pelsavio.common.ext.CircleBorderTransform"
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
    }
}
