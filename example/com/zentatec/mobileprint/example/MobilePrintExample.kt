package com.zentatec.mobileprint.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, its host here; the README's start command runs it, the default
 * test run does not. It launches the launcher activity that the manifest declares, prints the texts
 * on the screen and writes a PNG of the window. Then it plays the print system (PrintSystem) with a
 * bonded printer from Robolectric's Bluetooth shadows: -Dprinter (name) and -Dmac, and queues the
 * PDF file -Dpdf on the media size -Dmedia (the service's ids, e.g. R_80 or L_7035).
 */
@RunWith(RobolectricTestRunner::class)
class MobilePrintExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        PrintSystem.idle()
        val window = activity.window.decorView
        println("Screen ${launch.component!!.shortClassName}:")
        texts(window).forEach { println("  $it") }
        val png = File("target/screen.png")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        val pdf = File(System.getProperty("pdf") ?: error("give the PDF file to print with -Dpdf=FILE"))
        val printer = Printer(System.getProperty("printer", "MPT-II"), System.getProperty("mac", "00:11:22:33:44:55"))
        val printSystem = PrintSystem()
        println("Printers discovered:")
        for (info in printSystem.discover()) {
            val capabilities = info.capabilities!!
            println("  ${info.name} (${info.id.localId}), default ${capabilities.defaults.mediaSize!!.id}:")
            println("    " + capabilities.mediaSizes.joinToString { "${it.id} ${it.getLabel(app.packageManager)}" })
        }
        val target = printSystem.printers.first { it.id.localId == printer.device.address }
        val job = printSystem.queue(target, System.getProperty("media", "R_80"), pdf)
        val end = printSystem.awaitEnd(job, printer)
        println("Job ${end.label}: ${printSystem.states.joinToString(" -> ")}")
        val bytes = File("target/printer-bytes.bin")
        bytes.writeBytes(printer.bytes())
        println("Bytes the printer received: ${bytes.length()}, in ${bytes.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
