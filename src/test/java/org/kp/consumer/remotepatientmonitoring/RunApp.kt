/*
 * Runs the app's start once as a JUnit test from a plain main method and shows what it draws. main
 * hands AppSession to JUnitCore and exits with 0 or 1 by its result. The test launches the login
 * screen, prints its text and saves a PNG of it, and with rpm.user set it signs in and does the
 * same for the next screen.
 */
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the stand-ins and the app in Robolectric from its manifest's launcher, outside surefire:
 *   mvn -q test-compile exec:exec@run-app [-Drpm.user=rpmuser -Drpm.password='Passw0rd!']
 * prints the visible screen's text and writes target/screenshots/run_app.png; with a user ID and password it
 * signs in and prints and writes (run_app_signed_in.png) the screen that follows too.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit status follows the result, so the command fails when the session does.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(AppStartTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @Test
    fun launch() {
        AppTestSupport.start()
        try {
            val login = AppTestSupport.launch()
            show(login, "run_app.png")
            val user = System.getProperty("rpm.user").orEmpty()
            if (user.isNotEmpty()) {
                val next = AppTestSupport.signIn(login, user, System.getProperty("rpm.password").orEmpty())
                // Fifty rounds of idling the main looper with 10 ms sleeps give background work
                // about half a second of wall time to post its results before the screen is read.
                repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
                println("---- signed in: ${next.javaClass.simpleName}")
                show(next, "run_app_signed_in.png")
            }
        } finally {
            AppTestSupport.stop()
            AppTestSupport.signIn.stop()
        }
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        dump(root)
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // by the launch.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun dump(view: View) {
        // A view that is not VISIBLE hides its whole subtree, even a child that is VISIBLE itself;
        // buttons and edit fields are TextViews and print too.
        if (view.visibility != View.VISIBLE) return
        (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { println(it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }
}
