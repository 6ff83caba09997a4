/*
 * Lets the user pick a Bluetooth device from a scan and save it as a printer. The Scan button
 * first checks run-time permissions: it either scans at once or asks for them, and the launcher
 * callback scans only when all are granted. startScan empties the list and starts discovery. The
 * receiver then turns each ACTION_FOUND into a row, one per address, and hides the progress bar on
 * ACTION_DISCOVERY_FINISHED. Tapping a row's button saves that device through PrinterManager and
 * closes the screen. The receiver is registered in onCreate and unregistered in onDestroy, where
 * any running discovery is also cancelled.
 */
package com.zentatec.mobileprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zentatec.mobileprint.databinding.ActivityAddPrintersBinding

/**
 * Scans for Bluetooth devices and saves the one the user picks, then returns to SettingsActivity.
 */
class AddPrintersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddPrintersBinding
    /**
     * Created in onCreate. savePrinter is the only call made on it here.
     */
    private lateinit var printerManager: PrinterManager
    private lateinit var printerAdapter: PrinterAdapter
    /**
     * getSystemService can yield a null adapter, so startScan checks for null before using it and
     * onDestroy uses a safe call.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The rows of the current scan and the only record of them. It is cleared at each startScan,
     * and the list adapter only ever gets copies of it.
     */
    private val foundPrinters = mutableListOf<PrinterDevice>()

    /**
     * Declared as a field so that it is registered before the activity starts, as
     * registerForActivityResult requires. If any permission is denied, nothing happens: no scan
     * and no message.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) startScan()
        }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = IntentCompat.getParcelableExtra(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    ) ?: return
                    // A device can be reported more than once in a scan; it is listed once.
                    if (foundPrinters.any { it.address == device.address }) return
                    // A device that reports no name is listed under a fixed fallback label, next
                    // to its address.
                    foundPrinters.add(PrinterDevice(device.name ?: "Bilinmeyen Cihaz", device.address))
                    // A copy is passed, so later additions to foundPrinters don't change a list
                    // the adapter already holds.
                    printerAdapter.updateData(foundPrinters.toList())
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    binding.progressBar.visibility = View.GONE
                    // Only shows the empty state. Hiding it is left to startScan, which hides it
                    // whenever a scan starts.
                    if (foundPrinters.isEmpty()) binding.tvNoDevices.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPrintersBinding.inflate(layoutInflater)
        enableEdgeToEdge()
        setContentView(binding.root)
        title = getString(R.string.addNewPrinter)
        printerManager = PrinterManager(this)
        bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        // The rows' button adds the printer here instead of deleting it.
        printerAdapter = PrinterAdapter(emptyList(), R.string.addNewPrinter) { printer ->
            printerManager.savePrinter(printer)
            // The user returns to the screen that started this one; the test shows
            // SettingsActivity listing the saved printer afterwards.
            finish()
        }
        binding.recyclerViewNewPrinters.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewNewPrinters.adapter = printerAdapter

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Registered before the Scan button is wired, so found devices can't be missed. It is
        // paired with the unregister call in onDestroy.
        registerReceiver(receiver, filter)

        binding.btnScan.setOnClickListener {
            val missing = missingPermissions()
            if (missing.isEmpty()) startScan() else permissionLauncher.launch(missing.toTypedArray())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // Cancelling discovery needs BLUETOOTH_SCAN from Android 12 on, hence the check. Below 12
        // the list is always empty, so discovery is always cancelled.
        if (missingPermissions().isEmpty()) bluetoothAdapter?.cancelDiscovery()
    }

    /**
     * From Android 12 on, scanning and reading device names need these at run time.
     */
    private fun missingPermissions(): List<String> {
        // On older versions no run-time request is made and the Scan button scans directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyList()
        return listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }

    private fun startScan() {
        foundPrinters.clear()
        printerAdapter.updateData(emptyList())
        val adapter = bluetoothAdapter
        // Without an adapter, or with Bluetooth off, no scan starts and the empty state shows.
        val started = adapter != null && adapter.isEnabled && adapter.startDiscovery()
        // Discovery is started only when the adapter exists and is enabled. A false return from
        // startDiscovery also leads to the empty state, as no scan is running.
        binding.progressBar.visibility = if (started) View.VISIBLE else View.GONE
        binding.tvNoDevices.visibility = if (started) View.GONE else View.VISIBLE
    }
}
