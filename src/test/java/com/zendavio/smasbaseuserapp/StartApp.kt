/*
 * Boots the app under Robolectric to look at its first screen, not to assert anything. The
 * BackendServer is started and the app pointed at it before launch(), so the first API calls reach
 * it. The main looper is then advanced so those answers land. The screen's title, menus, texts,
 * map camera and markers are printed through MapTestSupport, and a PNG of the window is drawn only
 * where native graphics were chosen. The finally block stops the server even when launching or
 * printing throws.
 */
package com.zendavio.smasbaseuserapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zendavio.smasbaseuserapp.MapTestSupport.describe
import com.zendavio.smasbaseuserapp.MapTestSupport.launch
import com.zendavio.smasbaseuserapp.MapTestSupport.map
import com.zendavio.smasbaseuserapp.MapTestSupport.markers
import com.zendavio.smasbaseuserapp.MapTestSupport.sideMenu
import com.zendavio.smasbaseuserapp.MapTestSupport.toolbarMenu
import com.zendavio.smasbaseuserapp.MapTestSupport.visibleTexts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The README's start command (not a test; surefire skips it unless asked for by name):
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Starts the backend stand-in on loopback, then the app as a device would (the application, then
 * the manifest's launcher activity), lets it settle, prints what the screen shows and, where
 * Robolectric's native graphics exist (x86), writes target/start-screen.png.
 */
@RunWith(StartApp.Runner::class)
class StartApp {

    /** Native graphics (real drawing) on x86 only; elsewhere the legacy mode, and no PNG. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(chooseGraphics(testClass)) {
        companion object {
            /**
             * True for the usual 32- and 64-bit x86 names of os.arch; any other architecture
             * selects the legacy mode.
             */
            val x86 = System.getProperty("os.arch").let { it == "amd64" || it == "x86_64" || it == "x86" }

            /**
             * Called as the superclass constructor's argument, so the system property is set
             * before RobolectricTestRunner is built; it hands back the test class unchanged.
             */
            fun chooseGraphics(testClass: Class<*>): Class<*> {
                System.setProperty("robolectric.graphicsMode", if (x86) "NATIVE" else "LEGACY")
                return testClass
            }
        }
    }

    @Test
    fun start() {
        val backend = TestSupport.startBackend()
        try {
            println("Backend stand-in on ${backend.baseUrl}")
            val activity = launch()
            // Advances the paused main looper's clock by two seconds, running any delayed tasks
            // that fall due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The condition already holds, so this only idles the main looper once more and
            // returns.
            TestSupport.waitFor { true }
            val root = activity.window.decorView

            println("Screen: ${activity.javaClass.simpleName}")
            println("Title: ${activity.title}")
            println("Toolbar menu: ${toolbarMenu(activity)}")
            println("Side menu: ${sideMenu(activity)}")
            println("Texts on screen:")
            visibleTexts(root).forEach { println("  $it") }
            val map = map(activity)
            println("Map: camera at ${map.cameraPosition.target.latitude},${map.cameraPosition.target.longitude} zoom ${map.cameraPosition.zoom}")
            println("Markers:")
            markers(map).forEach { println("  ${describe(it)}") }

            try {
                // Throwing here sends the non-x86 case into the catch below, so it prints the same
                // "skipped" line as a drawing failure does.
                if (!Runner.x86) throw UnsupportedOperationException("no native graphics on ${System.getProperty("os.arch")}")
                // Sized to the laid-out decor view; a width or height of zero makes createBitmap
                // throw, which the catch also reports.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            } catch (e: Throwable) {
                // Catches Throwable, so no screenshot problem ever fails the run.
                println("Screenshot skipped: $e")
            }
        } finally {
            backend.stop()
        }
    }
}
