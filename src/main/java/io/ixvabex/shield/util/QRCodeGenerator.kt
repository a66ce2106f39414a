/*
 * Renders text as a black-on-white QR bitmap with ZXing and can paint a drawable over its centre.
 */
package io.ixvabex.shield.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeGenerator {

    /**
     * A size x size QR code of text with icon drawn iconSize x iconSize in its centre. The high
     * error-correction level keeps the code readable under the icon. Null when text is empty or
     * cannot be encoded.
     */
    @JvmStatic
    fun generateQRCodeWithIcon(text: String?, icon: Drawable?, size: Int, iconSize: Int): Bitmap? {
        if (text.isNullOrEmpty()) return null
        return try {
            // A margin of one module keeps the quiet zone narrow, which leaves more of size for
            // the modules themselves.
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1,
            )
            // QRCodeWriter scales the code up to fill size x size as far as whole modules allow,
            // and pads the rest with white.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // BitMatrix is indexed column first as [x, y], while pixels is row-major, so
                    // row y takes the size entries that start at y * size.
                    pixels[y * size + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            if (icon != null) {
                // For centring, with size 400 and iconSize 80 the icon spans 160 to 240 on both
                // axes; an icon larger than size gets negative offsets.
                val left = (size - iconSize) / 2
                val top = (size - iconSize) / 2
                icon.setBounds(left, top, left + iconSize, top + iconSize)
                icon.draw(Canvas(bitmap))
            }
            bitmap
        } catch (e: Exception) {
            OgLog.e("QR code failed", e)
            null
        }
    }
}
