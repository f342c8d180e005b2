/*
 * Makes and reads QR codes with ZXing. createQRImage encodes a string to a bit matrix and paints
 * it into a new ARGB bitmap. parseQRBitmap loads an image file at reduced size, turns its pixels
 * into a luminance source and decodes it. Both catch ZXing's failures and return null instead.
 */
package im.lepu.babamu.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeUtil {

    /**
     * Draws content as a black-on-white QR code of widthPix x heightPix; its one caller passes no
     * logo. Returns null for empty content or when encoding fails.
     */
    fun createQRImage(content: String?, widthPix: Int, heightPix: Int, logoBm: Bitmap?): Bitmap? {
        if (content.isNullOrEmpty()) {
            return null
        }
        return try {
            // Level H lets about 30% of the code be lost and still read. MARGIN 1 keeps a
            // one-module quiet zone instead of ZXing's wider default.
            val hints = hashMapOf<EncodeHintType, Any>(
                    EncodeHintType.CHARACTER_SET to "utf-8",
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                    EncodeHintType.MARGIN to 1)
            val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints)
            val pixels = IntArray(widthPix * heightPix)
            for (y in 0 until heightPix) {
                for (x in 0 until widthPix) {
                    // Row-major: pixel (x, y) sits at y * widthPix + x, matching the stride given
                    // to setPixels.
                    pixels[y * widthPix + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Reads a QR code from the image file at path. Returns null when the file can't be decoded as
     * an image or holds no readable code.
     */
    fun parseQRBitmap(path: String): Result? {
        val options = BitmapFactory.Options()
        // This first pass reads only the size and allocates no pixels. If the file can't be read,
        // outWidth is -1 and the loop below doesn't run.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        // Large photos are sampled down to about 800px on the longer side before decoding.
        var sampleSize = 1
        // For 4000x3000, 4000/2 and 4000/4 are at least 800 but 4000/8 is 500, so sampleSize 4
        // gives 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= 800) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val hints = hashMapOf<DecodeHintType, Any>(
                DecodeHintType.CHARACTER_SET to "utf-8",
                DecodeHintType.TRY_HARDER to true)
        return try {
            // HybridBinarizer thresholds by local blocks, which copes with uneven light in photos;
            // a missing or damaged code makes decode throw.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
