package org.kp.consumer.remotepatientmonitoring

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric from its manifest's launcher, outside surefire:
 *   mvn -q test-compile exec:exec@run-app
 * prints the visible screen's text and writes target/screenshots/run_app.png.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(intent.component!!.className) as Class<Activity>
        } catch (e: ClassNotFoundException) {
            println("The launcher ${intent.component!!.className} is not in the compile yet (see README, Left out)")
            return
        }
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val root = activity.window.decorView
        dump(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "run_app.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun dump(view: View) {
        if (view.visibility != View.VISIBLE) return
        (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { println(it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }
}
