/*
 * Offers paired Bluetooth devices that look like receipt or label printers to the Android print
 * framework. When discovery starts, the session checks the connect permission, walks the bonded
 * device list and keeps each device whose major class or name matches. For each kept device it
 * builds a PrinterInfo with fixed capabilities from createPrinterCapabilities, and it reports all
 * of them in one addPrinters call. The other session callbacks do nothing, so this class never
 * updates or removes a printer after reporting it.
 */
package com.zentatec.mobileprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.print.PrintAttributes
import android.print.PrintAttributes.Margins
import android.print.PrintAttributes.MediaSize
import android.print.PrintAttributes.Resolution
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import android.util.Log

/**
 * The context is cast to PrintService when ids are generated, so it is expected to be the hosting
 * print service.
 */
class PrinterDiscoverySession(private val context: Context) : android.printservice.PrinterDiscoverySession() {

    /**
     * Resolved on first use, which comes after the permission check in onStartPrinterDiscovery. A
     * null adapter leaves bondedDevices null, and then nothing is reported.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * priorityList is not read. Only already paired devices are considered, and no scan is
     * started.
     */
    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {

        Log.d("MptPrint", "Yazıcı keşfi başlatılıyor...")

        // On Android 12 and later, this runtime permission is needed to read bonded devices and
        // their names. Without it, discovery ends before any printer is added.
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e("MptPrint", "BLUETOOTH_CONNECT izni verilmemiş.")
            return
        }

        val discoveredPrinters = mutableListOf<PrinterInfo>()
        val bondedDevices = bluetoothAdapter?.bondedDevices

        bondedDevices?.forEach { device ->

            val majorClass = device.bluetoothClass.majorDeviceClass

            val deviceName = device.name ?: "Bilinmeyen Cihaz"

            // YAZICI KONTROL MANTIĞI
            // 1. Major Class Kontrolü (Imaging, Uncategorized veya Peripheral)
            // 2. İsim İçinde Anahtar Kelime Kontrolü (MPT, MTP, D520, Print)
            val isClassMatch = (majorClass == BluetoothClass.Device.Major.IMAGING ||
                                majorClass == BluetoothClass.Device.Major.UNCATEGORIZED ||
                                majorClass == BluetoothClass.Device.Major.PERIPHERAL)

            // A device is accepted if either test passes. For example, a device named "Kitchen
            // Print" with an audio class passes on its name alone, and any uncategorized device
            // passes on its class alone.
            val isNameMatch = deviceName.contains("MPT", ignoreCase = true) ||
                              deviceName.contains("MTP", ignoreCase = true) ||
                              deviceName.contains("D520", ignoreCase = true) ||
                              deviceName.contains("Print", ignoreCase = true)

            if (isClassMatch || isNameMatch) {

                Log.d("MptPrint", "Yazıcı Kabul Edildi: $deviceName [Sınıf: $majorClass] [${device.address}]")

                try {
                    // Deriving the id from the MAC address gives a device the same PrinterId on
                    // every discovery run. If the cast or any builder call throws, only this
                    // device is skipped and logged, and the loop goes on.
                    val printerId = (context as PrintService).generatePrinterId(device.address)
                    val capabilities = createPrinterCapabilities(printerId, deviceName)

                    // Every printer is reported as idle with its capabilities attached up front,
                    // since the state tracking callbacks below do nothing.
                    val printerInfo = PrinterInfo.Builder(printerId, deviceName, PrinterInfo.STATUS_IDLE)
                        .setCapabilities(capabilities)
                        .setDescription("MAC:" + device.address)
                        .build()

                    discoveredPrinters.add(printerInfo)

                } catch (e: Exception) {
                    Log.e("MptPrint", "Yazıcı eklenirken hata: $deviceName", e)
                }

            }
        }

        // addPrinters is called at most once per discovery start. When no device matched, nothing
        // is reported.
        if (discoveredPrinters.isNotEmpty()) {
            addPrinters(discoveredPrinters)
        }
    }

    /**
     * Builds the same media list for every printer and differs only in which size is the default.
     * MediaSize dimensions are in thousandths of an inch, so 80 mm becomes 80 / 25.4 ≈ 3.150 in,
     * written as 3150. Only 203 DPI, monochrome as both the supported and the default color mode,
     * and zero minimum margins are offered.
     */
    private fun createPrinterCapabilities(
        printerId: PrinterId,
        printerName: String,
    ): PrinterCapabilitiesInfo {

        // 80mm Rulo
        val r80 = MediaSize("R_80", "80 mm Rulo", 3150, 80000)
        // 58mm Rulo
        val r58 = MediaSize("R_58", "58 mm Rulo", 2283, 80000)
        // 100 mm Geniş Rulo
        val r100 = MediaSize("R_100", "100 mm Rulo", 3937, 80000)
        // Etiket 70mm x 35mm
        val l_70x35 = MediaSize("L_7035", "70x35 mm Etiket", 2756, 1378)
        // Etiket 50mm x 30mm
        val l_50x30 = MediaSize("L_5030", "50x30 mm Etiket", 1968, 1181)
        // Etiket 40x20
        val l_40x20 = MediaSize("L_4020", "40x20 mm Etiket", 1575, 787)
        // 100x150 mm Etiket
        val l_100x150 = MediaSize("L_100150", "100x150 mm Etiket", 3937, 5906)
        // A4 Kağıdı (Normal)
        val a4 = MediaSize("R_ISO_A4", "ISO A4", 8268, 11693)
        // A4 Uzun Kağıt
        val a4_long = MediaSize("R_ISO_A4_H", "ISO A4 Uzun", 8268, 23386)

        // Exactly one media size is marked default. It is the 70x35 label when the name contains
        // D520, so "D520BT" gets the label, and the 80 mm roll otherwise.
        val isD520 = printerName.contains("D520", ignoreCase = true)

        // D520 için varsayılan 70x35 etiket, diğerleri için 80 mm rulo
        return PrinterCapabilitiesInfo.Builder(printerId)
            .addMediaSize(r80, !isD520)
            .addMediaSize(r58, false)
            .addMediaSize(r100, false)

            .addMediaSize(l_70x35, isD520)
            .addMediaSize(l_50x30, false)
            .addMediaSize(l_40x20, false)
            .addMediaSize(l_100x150, false)
            .addMediaSize(a4, false)
            .addMediaSize(a4_long, false)


            // DPI Ayarları
            .addResolution(Resolution("R203", "203 DPI", 203, 203), true)

            .setColorModes(
                PrintAttributes.COLOR_MODE_MONOCHROME,
                PrintAttributes.COLOR_MODE_MONOCHROME
            )

            .setMinMargins(Margins(0, 0, 0, 0))
            .build()
    }

    /**
     * These callbacks are empty, so stopping discovery, validation and state tracking all leave
     * reported printers unchanged.
     */
    override fun onStopPrinterDiscovery() {}
    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {}
    override fun onStartPrinterStateTracking(printerId: PrinterId) {}
    override fun onStopPrinterStateTracking(printerId: PrinterId) {}
    override fun onDestroy() {}
}
