package com.zentatec.mobileprint.example

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import com.zentatec.mobileprint.PrintService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The part of Android's print system that the example plays under Robolectric: it binds the app's
 * PrintService through the IPrintService binder that onBind returns and stands in for the print
 * spooler as the service's IPrintServiceClient: it runs printer discovery, queues jobs, hands each
 * job its document when the service asks for it and records the states the service sets.
 */
class PrintSystem : IPrintServiceClient.Stub() {

    val printers = mutableListOf<PrinterInfo>()
    /** What the service made of each job, in order: queued, started, completed, failed: ..., cancelled. */
    val states = mutableListOf<String>()
    private val jobs = mutableMapOf<PrintJobId, PrintJobInfo>()
    private val documents = mutableMapOf<PrintJobId, File>()
    val service: IPrintService

    init {
        val intent = Intent(android.printservice.PrintService.SERVICE_INTERFACE)
        val printService = Robolectric.buildService(PrintService::class.java, intent).create().get()
        service = IPrintService.Stub.asInterface(printService.onBind(intent))
        service.setClient(this)
        idle()
    }

    /** Opens a discovery session and starts discovery, as the print dialog does. */
    fun discover(priorityList: List<PrinterId> = emptyList()): List<PrinterInfo> {
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList(priorityList))
        idle()
        return printers
    }

    /** Queues [pdf] to [printer] on the media size whose id is [mediaId]. */
    fun queue(printer: PrinterInfo, mediaId: String, pdf: File): PrintJobInfo {
        val capabilities = printer.capabilities!!
        val id = PrintJobId()
        val info = PrintJobInfo()
        info.setId(id)
        info.setLabel(pdf.name)
        info.setPrinterId(printer.id)
        info.setPrinterName(printer.name)
        info.setState(PrintJobInfo.STATE_QUEUED)
        info.setCopies(1)
        info.setAttributes(PrintAttributes.Builder()
            .setMediaSize(capabilities.mediaSizes.first { it.id == mediaId })
            .setResolution(capabilities.defaults.resolution!!)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build())
        info.setDocumentInfo(PrintDocumentInfo.Builder(pdf.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build())
        jobs[id] = info
        documents[id] = pdf
        states.add("queued")
        service.onPrintJobQueued(PrintJobInfo(info))
        idle()
        return info
    }

    fun cancel(job: PrintJobInfo) {
        service.requestCancelPrintJob(getPrintJobInfo(job.id!!))
        idle()
    }

    /** Runs the main looper until the job has ended and the service has let go of the printer. */
    fun awaitEnd(job: PrintJobInfo, printer: Printer): PrintJobInfo {
        val deadline = System.currentTimeMillis() + 60_000
        val ends = listOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_FAILED, PrintJobInfo.STATE_CANCELED)
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (jobs.getValue(job.id!!).state in ends && !printer.socket.isConnected) break
            Thread.sleep(20)
        }
        printer.drain()
        return getPrintJobInfo(job.id!!)
    }

    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values.map { PrintJobInfo(it) }

    override fun getPrintJobInfo(printJobId: PrintJobId): PrintJobInfo = PrintJobInfo(jobs.getValue(printJobId))

    override fun setPrintJobState(printJobId: PrintJobId, state: Int, error: String?): Boolean {
        val info = jobs.getValue(printJobId)
        info.state = state
        info.setStatus(error)
        states.add(when (state) {
            PrintJobInfo.STATE_STARTED -> "started"
            PrintJobInfo.STATE_COMPLETED -> "completed"
            PrintJobInfo.STATE_FAILED -> "failed: $error"
            PrintJobInfo.STATE_CANCELED -> "cancelled"
            else -> "state $state"
        })
        return true
    }

    override fun setPrintJobTag(printJobId: PrintJobId, tag: String?): Boolean {
        jobs.getValue(printJobId).tag = tag
        return true
    }

    /**
     * Robolectric's pipe is a file, so the whole document is written before the service reads it.
     * PrintDocument closes this end when the call returns.
     */
    override fun writePrintJobData(fd: ParcelFileDescriptor, printJobId: PrintJobId) {
        FileOutputStream(fd.fileDescriptor).write(documents.getValue(printJobId).readBytes())
    }

    override fun setProgress(printJobId: PrintJobId, progress: Float) {}
    override fun setStatus(printJobId: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(printJobId: PrintJobId, status: Int, appPackageName: CharSequence?) {}

    @Suppress("UNCHECKED_CAST")
    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        this.printers.addAll(printers.list as List<PrinterInfo>)
    }

    override fun onPrintersRemoved(printers: ParceledListSlice<*>) {
        this.printers.removeAll { old -> printers.list.any { (it as PrinterId) == old.id } }
    }

    override fun onCustomPrinterIconLoaded(printerId: PrinterId, icon: Icon?) {}

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Bonds a device with Robolectric's Bluetooth shadows, with Bluetooth on and BLUETOOTH_CONNECT granted. */
fun bondDevice(name: String, address: String, majorClass: Int): BluetoothDevice {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBluetoothClass(BluetoothClass(majorClass))
    shadowOf(adapter).setBondedDevices((adapter.bondedDevices ?: emptySet()) + device)
    return device
}

/**
 * A bonded Bluetooth printer. The bytes that reach its RFCOMM socket go through a 1 KiB pipe, as
 * with the shadow's own, and are read on their own thread; the size of each write is kept.
 */
class Printer(name: String, address: String, majorClass: Int = BluetoothClass.Device.Major.IMAGING) {

    val device = bondDevice(name, address, majorClass)
    val socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    val writes = mutableListOf<Int>()
    private val received = ByteArrayOutputStream()
    private val sink = PipedInputStream(1024)

    init {
        shadowOf(socket).setOutputStream(object : PipedOutputStream(sink) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                synchronized(writes) { writes.add(len) }
                super.write(b, off, len)
            }
        })
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val count = sink.read(buffer)
                    if (count < 0) break
                    synchronized(received) { received.write(buffer, 0, count) }
                }
            } catch (e: IOException) {
                // The writing thread is gone: nothing more can arrive.
            }
        }
    }

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    /** Waits until the reader has taken what the socket holds. */
    fun drain() {
        while (sink.available() > 0) Thread.sleep(10)
        Thread.sleep(50)
    }
}
