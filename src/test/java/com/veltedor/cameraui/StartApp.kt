/*
 * A command-line run of the app under Robolectric, driven through JUnit. main cannot hand
 * arguments to a test directly, so it stores them in the "start.args" system property, runs the
 * single test AppStart.start, and turns the JUnit result into the exit code. start reads the
 * arguments back and sets up the environment before building the intent and launching the
 * activity. It then lets background work run before it reports on the screen.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (README, build/start.sh): starts the app under Robolectric as the system would, App first, then
 * MainActivity, or the activity named by the first argument, or with `send <image file>` an ACTION_SEND of that image
 * to SharingActivity; with `grant` the user has granted the permissions the manifest asks for. Prints the views on the screen with their ids and texts, and writes a PNG of the screen to the
 * argument that ends in .png; then the toast shown last and the activities started.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Joined with newlines because a system property holds one string; start splits them back,
        // so an argument that itself contains a newline becomes two.
        System.setProperty("start.args", args.joinToString("\n"))
        val result = JUnitCore.runClasses(AppStart::class.java)
        // Failure traces go to stderr, and any failure gives exit code 1.
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * The fixed 360 by 640 dp screen gives every run the same layout and PNG size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    @Test
    fun start() {
        // A missing property becomes an empty list and blank lines are dropped, so a run with no
        // arguments starts MainActivity.
        val args = System.getProperty("start.args").orEmpty().lines().filter { it.isNotEmpty() }
        val app = RuntimeEnvironment.getApplication()
        // The last .png argument is the output path, e.g. "out.png"; null means no picture is
        // written.
        val png = args.lastOrNull { it.endsWith(".png") }
        // as the system does before the first component: the manifest's content providers (WorkManager's start)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // Example: the arguments send, photo.jpg, grant and out.png leave names = [send,
        // photo.jpg].
        val names = args.filter { it != png && it != "grant" }
        if ("grant" in args) {
            // requestedPermissions is null when the manifest asks for none, hence orEmpty.
            val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            shadowOf(app).grantPermissions(*requested.orEmpty())
        }
        val intent = if (names.firstOrNull() == "send") {
            // The image path is made absolute against the working directory; "send" without a path
            // makes names[1] throw, which ends as a failed test and exit code 1.
            Intent(Intent.ACTION_SEND).setType("image/*").setClass(app, SharingActivity::class.java)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(names[1]).absoluteFile))
        } else {
            // Any other first name is a simple class name in this package, for example
            // "MainActivity" when none is given.
            Intent(Intent.ACTION_MAIN).setClassName(app, "com.veltedor.cameraui." + (names.firstOrNull() ?: "MainActivity"))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // five seconds pass, for the work the screen starts in the background
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("${type.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        val root = activity.window.decorView
        printViews(root, 1)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Drains the started-activity queue in order, stopping at the first null.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: $it") }
        png?.let {
            // A window that was never laid out has a width or height of 0, which createBitmap
            // rejects, so each side is kept at least 1 pixel.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument 100 has no effect.
            File(it).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("screen written to $it")
        }
    }

    private fun printViews(view: View, depth: Int) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName throws for ids that are not resources, such as generated ones, and
        // those views print no id.
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Only TextViews and their subclasses, such as buttons, show their text, and only when it
        // is not empty.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text)
        // Each level adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }
}
