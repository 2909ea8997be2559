/*
 * Polls a frame supplier on the main thread and turns the first frame that decodes as a QR code
 * into this activity's result. onCreate builds a plain layout and presets a cancelled result.
 * onResume posts a runnable that posts itself again after every miss, and onPause removes it, so
 * frames are read only while the screen is resumed. The supplier is a companion field shared by
 * every instance, so it stays set for all later screens until someone sets it back to null. The
 * static decoder needs no instance and can be called on any bitmap.
 */
package org.ralvanix.qrcode

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 二维码扫描页
 * Reads camera frames, decodes them with ZXing and returns the first QR code's text as
 * RESULT_OK with the extra [SCAN_RESULT]. Backing out returns RESULT_CANCELED.
 *
 * The camera is a device outside this screen: [frameSource] is asked for a frame every
 * [FRAME_INTERVAL] ms while the screen is in front.
 */
class DefinedActivity : Activity() {

    /**
     * Gives the camera's current frame, or null when it has none yet.
     */
    fun interface FrameSource {
        fun nextFrame(): Bitmap?
    }

    companion object {
        const val SCAN_RESULT = "scanResult"
        /**
         * Delay between reads in milliseconds, so at most about three frames a second are tried.
         */
        const val FRAME_INTERVAL = 300L

        @JvmStatic
        var frameSource: FrameSource? = null

        /**
         * The text of the QR code in the frame, or null when none is found.
         */
        @JvmStatic
        fun decode(frame: Bitmap): String? {
            val width = frame.width
            val height = frame.height
            // One ARGB int per pixel; a 200 by 200 frame needs 40000 entries.
            val pixels = IntArray(width * height)
            // A stride equal to the width copies the rows back to back, starting at offset 0.
            frame.getPixels(pixels, 0, width, 0, 0, width, height)
            // The ARGB pixels become luminance values, which HybridBinarizer then thresholds into
            // black and white for the reader.
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
            return try {
                // A new reader is made on each call. TRY_HARDER makes ZXing spend more time
                // looking for a code in the frame.
                QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
            } catch (e: ReaderException) {
                null
            }
        }
    }

    /**
     * Bound to the main looper, so readFrame, onFrame, setResult and finish all run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val readFrame = object : Runnable {
        override fun run() {
            // A missing supplier and a supplier with no frame are both treated as a miss.
            val frame = frameSource?.nextFrame()
            // The runnable posts itself again only on a miss. After a successful decode nothing is
            // posted, so the loop ends together with the activity.
            if (frame == null || !onFrame(frame)) {
                handler.postDelayed(this, FRAME_INTERVAL)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val hintView = TextView(this)
        hintView.setTextColor(Color.WHITE)
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        hintView.text = "将二维码放入框内，即可自动扫描"
        root.addView(hintView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        val back = TextView(this)
        back.setTextColor(Color.WHITE)
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        back.text = "返回"
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        back.setPadding(padding, padding, padding, padding)
        // Closing here leaves the RESULT_CANCELED that onCreate set.
        back.setOnClickListener { finish() }
        root.addView(back, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START
        ))
        setContentView(root)
        // Preset so that every exit except a decoded frame reports a cancel.
        setResult(RESULT_CANCELED)
    }

    override fun onResume() {
        super.onResume()
        // Does not start reading on an activity that is already closing.
        if (!isFinishing) {
            handler.post(readFrame)
        }
    }

    override fun onPause() {
        // Removed before super.onPause so no queued read runs while the screen is in the
        // background; the next onResume posts it again.
        handler.removeCallbacks(readFrame)
        super.onPause()
    }

    /**
     * true when the frame held a QR code; the screen then returns its text and closes.
     */
    private fun onFrame(frame: Bitmap): Boolean {
        val text = decode(frame) ?: return false
        // The caller reads the text from the SCAN_RESULT extra of the returned intent.
        setResult(RESULT_OK, Intent().putExtra(SCAN_RESULT, text))
        finish()
        return true
    }
}
