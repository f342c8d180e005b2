package im.lepu.babamu

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.lepu.babamu.view.MainActivity
import im.lepu.babamu.view.StartActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (./start.sh): the stand-in server in-process, the launcher activity under Robolectric,
 * followed to the main screen; prints the texts on screen and writes a PNG of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val start = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        println("started ${start.javaClass.simpleName}")
        var next: android.content.Intent? = null
        waitUntil { next = shadowOf(start).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        println("followed to ${main.javaClass.simpleName}")
        waitUntil { (main.findViewById<RecyclerView>(R.id.medRecyclerView).adapter?.itemCount ?: 0) > 0 }

        val root = main.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        println("texts on screen:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/main-screen.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $png")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
