/*
 * Runs the app's PrintService end to end under Robolectric. PrintSystem plays the spooler and
 * Printer bonds a device whose RFCOMM socket output is captured. Each test bonds devices,
 * discovers, queues the two-page PDF and then waits with awaitEnd. It checks the job states
 * PrintSystem records and the exact bytes the printer received: ESC/POS for receipt sizes and TSPL
 * for label sizes. Cancellation, Bluetooth off, bad addresses and MAC parsing are covered as well.
 */
package com.zentatec.mobileprint

import android.Manifest
import android.bluetooth.BluetoothClass.Device.Major
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import com.zentatec.mobileprint.example.PrintSystem
import com.zentatec.mobileprint.example.Printer
import com.zentatec.mobileprint.example.bondDevice
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {

    /**
     * A path relative to the working directory. The byte counts below assume this document has two
     * pages.
     */
    private val pdf = File("example/two-pages.pdf")
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Picks the discovered printer whose local id is the bonded address, queues on mediaId and
     * returns once the job has ended and the socket is closed.
     */
    private fun print(printer: Printer, mediaId: String): Pair<PrintSystem, PrintJobInfo> {
        val printSystem = PrintSystem()
        val info = printSystem.discover().single { it.id.localId == printer.device.address }
        val job = printSystem.queue(info, mediaId, pdf)
        return printSystem to printSystem.awaitEnd(job, printer)
    }

    /**
     * Queues a 100 x 150 mm label job to [printer], whose page takes long enough to send to act
     * during it, and waits until that page is going out.
     */
    private fun labelJobSending(printer: Printer): Triple<PrintSystem, PrinterInfo, PrintJobInfo> {
        val printSystem = PrintSystem()
        val info = printSystem.discover().single()
        val job = printSystem.queue(info, "L_100150", pdf)
        // "BITMAP" begins each TSPL page image, so once it has passed the 1 KiB pipe the first
        // page is being sent.
        while (!String(printer.bytes()).contains("BITMAP")) Thread.sleep(10)
        return Triple(printSystem, info, job)
    }

    /** The printer of [info] under an id that holds no Bluetooth address. */
    private fun badAddress(info: PrinterInfo) =
        PrinterInfo.Builder(PrinterId(info.id.serviceName, "yazıcı"), info.name, info.status)
            .setCapabilities(info.capabilities!!).build()

    @Test
    fun discoveryReportsBondedPrintersByClassOrName() {
        // D520 and MPT-II are reported even though their classes are not imaging, XP-365B because
        // of its imaging class. The audio/video device under another name is not reported.
        bondDevice("MPT-II", "00:11:22:33:44:01", Major.AUDIO_VIDEO)
        bondDevice("XP-365B", "00:11:22:33:44:02", Major.IMAGING)
        bondDevice("Kulaklık", "00:11:22:33:44:03", Major.AUDIO_VIDEO)
        bondDevice("D520", "00:11:22:33:44:04", Major.PHONE)

        val printers = PrintSystem().discover()
        assertEquals(listOf("D520", "MPT-II", "XP-365B"), printers.map { it.name }.sorted())
        for (printer in printers) {
            val capabilities = printer.capabilities!!
            // Label printer D520 defaults to the L_7035 label size; the others default to the R_80
            // receipt size. Every printer offers nine sizes at 203 dpi, in monochrome.
            assertEquals(if (printer.name == "D520") "L_7035" else "R_80", capabilities.defaults.mediaSize!!.id)
            assertEquals(9, capabilities.mediaSizes.size)
            assertEquals(listOf(203), capabilities.resolutions.map { it.horizontalDpi })
            assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.colorModes)
            assertEquals("MAC:" + printer.id.localId, printer.description)
        }

        // Without BLUETOOTH_CONNECT, discovery reports no printer at all.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(emptyList<Any>(), PrintSystem().discover())
    }

    @Test
    fun receiptJobSendsEscPosRasterPerPage() {
        val printer = Printer("MPT-II", "00:11:22:33:44:55")
        val (printSystem, job) = print(printer, "R_80")

        assertEquals(listOf("queued", "started", "completed"), printSystem.states)
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.state)
        // 80 mm is 639 dots, 80 bytes a row; the 200 x 400 pt page becomes 1278 rows.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0, 80, 0, (1278 and 0xFF).toByte(), (1278 shr 8).toByte())
        val sent = printer.bytes()
        // 8 header bytes + 80 × 1278 = 102248 bytes for each page.
        val page = 8 + 80 * 1278
        // RESET (2 bytes), then each page followed by one line feed, then 3 closing line feeds: 2
        // + 2 × 102249 + 3 = 204503.
        assertEquals(2 + 2 * (page + 1) + 3, sent.size)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), sent.copyOfRange(0, 2))
        for (start in listOf(2, 2 + page + 1)) {
            assertArrayEquals(header, sent.copyOfRange(start, start + 8))
            assertEquals(0x0A.toByte(), sent[start + page])
            // The page's black bar prints: a row of set bits.
            assertTrue(sent.copyOfRange(start + 8, start + page).any { it == 0xFF.toByte() })
        }
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A), sent.copyOfRange(sent.size - 3, sent.size))
        // Each page goes out in 1024-byte writes and a remainder.
        assertEquals(List(page / 1024) { 1024 } + page % 1024, printer.writes.subList(1, 1 + page / 1024 + 1))
        assertTrue(printer.writes.all { it <= 1024 })
    }

    @Test
    fun labelJobSendsTsplPagesThenSound() {
        val printer = Printer("D520", "00:11:22:33:44:55")
        val (printSystem, _) = print(printer, "L_7035")

        assertEquals(listOf("queued", "started", "completed"), printSystem.states)
        // 70 x 35 mm at 203 dpi: 559 x 279 dots, 70 bytes a row.
        val page = "CLS\r\nBITMAP 0,0,70,279,0,".length + 70 * 279 + "\r\nPRINT 1,1\r\n".length
        val init = "SIZE 70 mm, 35 mm\r\nGAP 2 mm, 0 mm\r\nDIRECTION 1\r\nSET TEAR ON\r\nCLS\r\n"
        val sent = printer.bytes()
        // The 66-byte setup, two pages and one SOUND line: 66 + 2 × 19568 + 13 = 39215 bytes.
        assertEquals(init.length + 2 * page + "SOUND 2,100\r\n".length, sent.size)
        assertEquals(init, String(sent, 0, init.length))
        for (start in listOf(init.length, init.length + page)) {
            // Each page starts with its own CLS and BITMAP header and ends with PRINT.
            assertEquals("CLS\r\nBITMAP 0,0,70,279,0,", String(sent, start, 25))
            assertEquals("\r\nPRINT 1,1\r\n", String(sent, start + page - 13, 13))
        }
        // TSPL sets a bit for white: the first page's black bar leaves whole bytes unset.
        assertTrue(sent.copyOfRange(init.length + 25, init.length + page - 13).any { it == 0.toByte() })
        // SOUND comes once, after the last page.
        assertEquals("SOUND 2,100\r\n", String(sent, sent.size - 13, 13))
    }

    @Test
    fun cancelStopsAtNextPageWithoutFinalizeOrFailure() {
        val printer = Printer("D520", "00:11:22:33:44:55")
        val (printSystem, info, job) = labelJobSending(printer)
        // The cancel arrives while the first page is being sent.
        printSystem.cancel(job)
        // A job queued after the cancel leaves it in force.
        val next = printSystem.queue(badAddress(info), "R_80", pdf)
        // Waiting for the later job also covers the cancelled one; the states show that the
        // cancelled job ended before the next one started.
        printSystem.awaitEnd(next, printer)

        assertEquals(listOf("queued", "started", "cancelled", "queued", "started",
            "failed: yazıcı is not a valid Bluetooth address"), printSystem.states)
        val sent = String(printer.bytes(), Charsets.ISO_8859_1)
        // The page that was going out when the cancel came is finished. The second page and the
        // closing SOUND are never sent.
        assertEquals(1, Regex("PRINT 1,1").findAll(sent).count())
        assertTrue(!sent.contains("SOUND"))
    }

    @Test
    fun cancellingAWaitingJobLeavesTheRunningOneAlone() {
        val printer = Printer("D520", "00:11:22:33:44:55")
        val (printSystem, info, job) = labelJobSending(printer)
        val waiting = printSystem.queue(badAddress(info), "R_80", pdf)
        val last = printSystem.queue(badAddress(info), "R_80", pdf)
        // The middle job is cancelled before it starts, while the first job is still sending.
        printSystem.cancel(waiting)
        printSystem.awaitEnd(last, printer)

        // The running job completes, the cancelled one stays cancelled and the last fails on its
        // address.
        val states = listOf(job, waiting, last).map { printSystem.getPrintJobInfo(it.id!!).state }
        assertEquals(listOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_CANCELED, PrintJobInfo.STATE_FAILED),
            states)
        assertTrue(String(printer.bytes(), Charsets.ISO_8859_1).endsWith("SOUND 2,100\r\n"))
    }

    @Test
    fun jobFailsWithBluetoothOffOrBadAddress() {
        val printer = Printer("MPT-II", "00:11:22:33:44:55")
        val printSystem = PrintSystem()
        val info = printSystem.discover().single()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // With the adapter off, the job fails and its status carries the service's message.
        shadowOf(adapter).setEnabled(false)
        val off = printSystem.awaitEnd(printSystem.queue(info, "R_80", pdf), printer)
        assertEquals(PrintJobInfo.STATE_FAILED, off.state)
        assertEquals("Bluetooth kapalı", off.getStatus(app.packageManager))

        shadowOf(adapter).setEnabled(true)
        val bad = printSystem.awaitEnd(printSystem.queue(badAddress(info), "R_80", pdf), printer)
        assertEquals(PrintJobInfo.STATE_FAILED, bad.state)
        assertEquals("yazıcı is not a valid Bluetooth address", bad.getStatus(app.packageManager))
        // Neither failing job sent a single byte.
        assertEquals(0, printer.bytes().size)
    }

    @Test
    fun macAddressIsReadFromPlainTaggedOrEmbeddedId() {
        // The parser is private, so it is reached through reflection on a fresh PrintService.
        val read = PrintService::class.java.getDeclaredMethod("getMacAddressFromPrinter", PrinterId::class.java)
        read.isAccessible = true
        val component = ComponentName(app, PrintService::class.java)
        fun mac(localId: String) = read.invoke(PrintService(), PrinterId(component, localId))
        // The cases are a plain address, one after a "MAC: " tag, and one embedded in other text.
        // An id with no address comes back unchanged, and the bad-address failure message quotes
        // that value.
        assertEquals("00:11:22:33:44:55", mac("00:11:22:33:44:55"))
        assertEquals("00:11:22:33:44:55", mac("{name=MPT-II, MAC: 00:11:22:33:44:55}"))
        assertEquals("00:11:22:33:44:55", mac("bt-00:11:22:33:44:55-2"))
        assertEquals("yazıcı", mac("yazıcı"))
    }
}
