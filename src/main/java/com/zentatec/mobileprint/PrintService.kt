/*
 * Android print service that sends queued print jobs to a Bluetooth printer as raster images. When
 * a job is queued, its PDF is copied to a cache file and each page is rendered to a bitmap sized
 * from the media size at 203 dpi. Each bitmap is wrapped in TSPL or ESC/POS commands by TsplHelper
 * or EscPosHelper and written over an RFCOMM socket. The media id picks the protocol, and the
 * printer id's local id supplies the device address. Work runs on one background thread, job state
 * changes are posted to the main looper, and cancellation is shared through cancelledJobs, which
 * is checked between pages.
 */
package com.zentatec.mobileprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrinterId
import android.printservice.PrintJob
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class PrintService : android.printservice.PrintService() {

    /**
     * A single worker thread means queued jobs print one at a time, in the order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Ids of the cancelled jobs. The worker reads it before each page, so a cancel takes effect at
     * the next page boundary.
     */
    private val cancelledJobs = ConcurrentHashMap.newKeySet<PrintJobId>()

    override fun onCreatePrinterDiscoverySession(): android.printservice.PrinterDiscoverySession {
        return PrinterDiscoverySession(this)
    }

    /**
     * The id is added before cancel() so that the worker stops at the next page and the catch
     * block does not report a failure for this job.
     */
    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        cancelledJobs.add(printJob.id)
        printJob.cancel()
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        processPrintJob(printJob)
    }

    /**
     * Returns before job.start() when the job has no printer id or no document data, so nothing is
     * sent in that case.
     */
    private fun processPrintJob(job: PrintJob) {
        val info = job.info
        val jobId = info.id
        val printerId = info.printerId ?: return
        val documentData = job.document.data ?: return

        val attributes = info.attributes
        val mediaSize = attributes.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
        val macAddress = getMacAddressFromPrinter(printerId)

        // --- YAZICI PROTOKOLÜNÜ BELİRLE ---
        // "R_" (Roll) ile başlayan medya boyutları ESC/POS, diğerleri TSPL olarak yazdırılır.
        val mediaId = mediaSize.id
        val isEscPos = mediaId.startsWith("R_")

        job.start()

        // All Bluetooth and rendering work happens here, off the main thread, while every PrintJob
        // state change is posted back through mainHandler.
        executor.execute {
            var socket: BluetoothSocket? = null
            var tempFile: File? = null
            var fileDescriptor: ParcelFileDescriptor? = null
            var pdfRenderer: PdfRenderer? = null
            var page: PdfRenderer.Page? = null

            try {
                Log.d("MptPrint", "İş başlatılıyor: ${info.label}, Protokol: ${if(isEscPos) "ESC/POS" else "TSPL"}")
                Thread.sleep(500)

                val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter
                if (adapter == null || !adapter.isEnabled) {
                    mainHandler.post { job.fail("Bluetooth kapalı") }
                    return@execute
                }
                if (adapter.isDiscovering) adapter.cancelDiscovery()

                val device = adapter.getRemoteDevice(macAddress)
                // A secure RFCOMM socket is tried first; if connecting fails, an insecure one is
                // tried, and a second failure propagates to the outer catch.
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket.connect()
                } catch (e: Exception) {
                    try { socket?.close() } catch (closeError: Exception) {}
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    socket.connect()
                }

                if (socket == null) {
                    mainHandler.post { job.fail("Bağlantı sağlanamadı") }
                    return@execute
                }
                val outputStream = socket.outputStream

                // PDF Hazırlığı
                tempFile = File(cacheDir, "print_job_${System.currentTimeMillis()}.pdf")
                // The document is copied to a regular file because PdfRenderer needs a seekable
                // descriptor, and the copy is deleted in finally.
                FileInputStream(documentData.fileDescriptor).use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }

                fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
                pdfRenderer = PdfRenderer(fileDescriptor)

                // Mils are thousandths of an inch, so multiplying by 0.0254 gives millimetres,
                // truncated. For example, an 8268-mil A4 width gives 210 mm, and at about 7.99
                // dots per mm that is 1678 px.
                val labelWidthMm = (mediaSize.widthMils * 0.0254).toInt()
                val labelHeightMm = (mediaSize.heightMils * 0.0254).toInt()
                val dpi = 203
                val dpmm = dpi / 25.4f
                val targetWidthPx = (labelWidthMm * dpmm).toInt()

                // --- YAZICI BAŞLANGIÇ KOMUTU ---
                if (!isEscPos) {
                    // TSPL Modu (Barkod etiket yazıcıları)
                    val initCommand = TsplHelper.getInitCommand(labelWidthMm, labelHeightMm)
                    writeToSocketSafe(outputStream, initCommand)
                } else {
                    // ESC/POS Modu (Fiş yazıcıları)
                    // Yazıcıyı sıfırla
                    writeToSocketSafe(outputStream, EscPosHelper.RESET)
                }

                val pageCount = pdfRenderer.pageCount

                // The cancellation check runs before each page, so a page that has already started
                // is always finished and sent.
                for (i in 0 until pageCount) {
                    if (jobId in cancelledJobs) {
                        Log.d("MptPrint", "İş iptal edildi, döngüden çıkılıyor.")
                        break
                    }
                    page = pdfRenderer.openPage(i)

                    // Sayfa Yüksekliği Hesabı
                    val targetHeightPx: Int = if (isEscPos) {
                        // ESC/POS fişlerinde yükseklik sayfa oranına göre değişir
                        (page.height * (targetWidthPx.toFloat() / page.width.toFloat())).toInt()
                    } else {
                        // TSPL etiketlerinde yükseklik sabittir
                        (labelHeightMm * dpmm).toInt()
                    }

                    val bitmap = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // The canvas is filled with white first so that areas the page does not cover
                    // come out white rather than transparent.
                    canvas.drawColor(Color.WHITE)

                    val matrix = Matrix()
                    // Only the width sets the scale, so on a fixed-height TSPL label, content
                    // taller than the label is cropped and shorter content leaves white space.
                    val scale = targetWidthPx.toFloat() / page.width.toFloat()
                    matrix.postScale(scale, scale)

                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                    // --- PROTOKOL AYIRIMI ---
                    if (isEscPos) {
                        writeToSocketSafe(outputStream, EscPosHelper.getPrintImageCommands(bitmap, targetWidthPx))
                        writeToSocketSafe(outputStream, EscPosHelper.LINE_FEED)
                    } else {
                        if (i > 0) Thread.sleep(500)
                        val tsplCommand = TsplHelper.getPageCommand(bitmap)
                        writeToSocketSafe(outputStream, tsplCommand)
                    }

                    // The page must be closed before the next openPage, since PdfRenderer allows
                    // one open page at a time; clearing it to null keeps finally from closing it
                    // again.
                    bitmap.recycle()
                    page.close()
                    page = null
                    Log.d("MptPrint", "Sayfa gönderildi: ${i + 1}")
                }

                // A cancelled job gets no TSPL finalize command and no ESC/POS trailing feeds.
                if (jobId !in cancelledJobs) {
                    if (!isEscPos) {
                        Log.d("MptPrint", "TSPL Finalize komutu gönderiliyor (Bip)")
                        writeToSocketSafe(outputStream, TsplHelper.getFinalizeCommand())
                    } else {
                        writeToSocketSafe(outputStream, EscPosHelper.LINE_FEED)
                        writeToSocketSafe(outputStream, EscPosHelper.LINE_FEED)
                        writeToSocketSafe(outputStream, EscPosHelper.LINE_FEED)
                    }
                }

                outputStream.flush()
                // This wait happens before finally closes the socket, so the connection stays open
                // for four seconds after the last write.
                Thread.sleep(4000)

                mainHandler.post { job.complete() }
                Log.d("MptPrint", "İş başarıyla tamamlandı.")

            } catch (e: Exception) {
                Log.e("MptPrint", "Hata: ${e.message}")
                // Errors from a cancelled job are only logged and are not reported as a job
                // failure.
                mainHandler.post { if (jobId !in cancelledJobs) job.fail(e.message) }
            } finally {
                try { socket?.close() } catch (e: Exception) {}
                try { page?.close() } catch (e: Exception) {}
                try { pdfRenderer?.close() } catch (e: Exception) {}
                try { fileDescriptor?.close() } catch (e: Exception) {}
                try { documentData.close() } catch (e: Exception) {}
                tempFile?.delete()
            }
        }
    }

    /**
     * Sends data in 1024-byte chunks, flushing and pausing 15 ms after each one. For example, 2500
     * bytes go out as 1024, 1024 and 452 bytes, with three pauses. An interrupted pause is
     * ignored.
     */
    private fun writeToSocketSafe(out: OutputStream, data: ByteArray) {
        val chunkSize = 1024
        var offset = 0

        while (offset < data.size) {
            val length = min(chunkSize, data.size - offset)
            out.write(data, offset, length)
            offset += length
            out.flush()
            try { Thread.sleep(15) } catch (e: InterruptedException) {}
        }
    }

    /**
     * Uses the local id as-is if it is already a valid address, then tries the text between "MAC:"
     * and "}", then the first colon-separated six-byte hex match, and finally falls back to the
     * whole id, which getRemoteDevice rejects by throwing if it is invalid.
     */
    private fun getMacAddressFromPrinter(printerId: PrinterId): String {
        val localId = printerId.localId
        if (BluetoothAdapter.checkBluetoothAddress(localId)) return localId
        if (localId.contains("MAC:")) return localId.substringAfter("MAC:").substringBefore("}").trim()
        val macMatch = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}").find(localId)
        return macMatch?.value ?: localId
    }
}
