/*
 * Draws the app's launcher screen as it first appears, with any showing dialog on top, into
 * target/start.png, and prints every visible text. The class comes from the manifest's launch
 * intent, so whichever activity it names is drawn. Each dialog window is drawn centered over the
 * screen after a translucent dim. visibleTexts walks each window's view tree for the texts that
 * are shown, and the test passes when the app name is among them.
 */
package com.galmedex.mtlabel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): stubs/server in-process, the manifest's launcher activity started as Android starts it
 * (through the Application class), the screen with its dialog written to target/start.png, the visible texts printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartShot {

    @Test
    fun start() {
        TestServer.point()
        // The util library's logger reads /proc/<pid>/cmdline: give it this JVM's.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Lets posted work, such as a dialog shown after create, run before drawing.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // Only dialogs still showing, in creation order, so later ones are drawn above earlier
        // ones.
        val windows = listOf(screen) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        // The bitmap takes the screen's size; w411dp-h891dp at xhdpi (2x) gives about 822x1782 px.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            // A dim of black at alpha 0x66 (about 40%) goes under each dialog, not under the
            // screen itself.
            if (window !== screen) canvas.drawColor(0x66000000)
            canvas.save()
            // Centers each window: a 600 px wide dialog on an 822 px screen is shifted right by
            // 111 px.
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            // Keeps each window's drawing inside its own bounds.
            canvas.clipRect(0, 0, window.width, window.height)
            window.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val texts = windows.flatMap { visibleTexts(it) }
        println("${activity.javaClass.simpleName}: ${file.absolutePath}")
        texts.forEach { println("  $it") }
        // The app name must be among the visible texts, which fails if nothing was drawn from
        // resources.
        assertTrue(texts.contains(app.getString(R.string.app_name)))
    }

    private fun visibleTexts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped.
        !view.isShown -> emptyList()
        // Runs of whitespace collapse to one space, and empty texts are dropped.
        view is TextView -> listOf(view.text.toString().replace(Regex("\\s+"), " ").trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
