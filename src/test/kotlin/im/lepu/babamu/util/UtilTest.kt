/*
 * Tests two utilities under Robolectric: the pinyin comparator's ordering of sort-model letters,
 * and a QR code round trip that writes a generated image to a PNG file and reads the text back
 * from it. Native graphics mode makes Bitmap compress and decode real pixels, which the QR check
 * needs.
 */
package im.lepu.babamu.util

import android.graphics.Bitmap
import im.lepu.babamu.bean.SortModelBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilTest {

    @Test
    fun pinyinOrderPutsAtFirstAndHashLastAndKeepsTheContract() {
        // many equal "@" and "#" entries: a comparator that breaks its contract makes the sort throw
        val letters = (List(20) { "#" } + List(20) { "@" } + listOf("C", "A", "B")).shuffled(java.util.Random(7))
        // The seed 7 fixes the shuffle, so a failing order repeats on every run.
        val sorted = letters.map { SortModelBase(it) }.sortedWith(PinyinComparator()).map { it.letters }
        // Expected order: all "@" first, then the letters alphabetically, then all "#" last.
        assertEquals(List(20) { "@" } + listOf("A", "B", "C") + List(20) { "#" }, sorted)
    }

    @Test
    fun qrCodeMadeForACardReadsBackFromItsPicture() {
        val text = "http://www.scan.example/user/10001"
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "card.png")
        file.outputStream().use { QRCodeUtil.createQRImage(text, 200, 200, null)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(text, QRCodeUtil.parseQRBitmap(file.path)?.text)

        val blank = File(RuntimeEnvironment.getApplication().cacheDir, "blank.png")
        blank.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A plain 200 by 200 bitmap holds no code, and the test expects null for it rather than an
        // exception.
        assertNull(QRCodeUtil.parseQRBitmap(blank.path))
    }
}
