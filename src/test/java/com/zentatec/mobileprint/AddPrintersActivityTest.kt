/*
 * Robolectric tests that run AddPrintersActivity against a shadowed Bluetooth adapter. Scan
 * results are played by sending ACTION_FOUND broadcasts with devices from getRemoteDevice.
 * PrintSystem.idle runs the main looper so each broadcast reaches the activity's receiver before
 * the assertions. The tests cover the scan list, saving a chosen device, the empty state and the
 * permission request.
 */
package com.zentatec.mobileprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.zentatec.mobileprint.example.PrintSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddPrintersActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Built on the application context, so what it saves is what SettingsActivity lists later in
     * the test.
     */
    private val manager = PrinterManager(app)

    /**
     * With both permissions granted, missingPermissions is empty and the Scan button calls
     * startScan directly; the adapter must be enabled for discovery to start.
     */
    private fun grantAndEnable() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    private fun found(name: String, address: String) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The broadcast is only queued; found idles the looper, so the activity's list already
        // holds the row when found returns.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        PrintSystem.idle()
    }

    @Test
    fun scanListsEachDeviceOnceAndChosenOneIsSavedAndListed() {
        grantAndEnable()
        // Saved beforehand so that choosing D520 later tests an address that is already stored.
        manager.savePrinter(PrinterDevice("D520", "66:77:88:99:AA:BB"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settings.get().view<View>(R.id.btnAddPrinter).performClick()
        // The intent SettingsActivity started for its add button; AddPrintersActivity is built
        // from it.
        val intent = shadowOf(settings.get()).nextStartedActivity
        val add = Robolectric.buildActivity(AddPrintersActivity::class.java, intent).setup().get()

        add.view<View>(R.id.btnScan).performClick()
        assertTrue(adapter.isDiscovering)
        assertEquals(View.VISIBLE, add.view<View>(R.id.progressBar).visibility)
        found("MPT-II", "00:11:22:33:44:55")
        // A second report of the same address must not add a row: the list keeps two rows, in the
        // order found.
        found("MPT-II", "00:11:22:33:44:55")
        found("D520", "66:77:88:99:AA:BB")
        val list = add.view<RecyclerView>(R.id.recyclerViewNewPrinters)
        assertEquals(listOf("MPT-II 00:11:22:33:44:55", "D520 66:77:88:99:AA:BB"), rowTexts(list))
        // The rows reuse the btnDelete button, which this screen labels for adding.
        val choose = { row: Int -> list.getChildAt(row).findViewById<Button>(R.id.btnDelete)!! }
        assertEquals("Yazıcı Ekle", choose(0).text.toString())

        // An address already saved stays once.
        choose(1).performClick()
        // The first click has already called finish, yet the second click on the still-built views
        // saves MPT-II too. Settings then lists D520 once, followed by MPT-II.
        choose(0).performClick()
        assertTrue(add.isFinishing)
        settings.pause().resume()
        assertEquals(listOf("D520 66:77:88:99:AA:BB", "MPT-II 00:11:22:33:44:55"),
            rowTexts(settings.get().view(R.id.recyclerViewPrinters)))
    }

    @Test
    fun noDevicesShowsWhenScanFindsNoneOrCannotStart() {
        grantAndEnable()
        val add = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        add.view<View>(R.id.btnScan).performClick()
        // The end of discovery is broadcast here by hand. With no device found, the progress bar
        // goes and the empty state shows.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        PrintSystem.idle()
        assertEquals(View.GONE, add.view<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, add.view<View>(R.id.tvNoDevices).visibility)

        // With Bluetooth off, startScan never calls startDiscovery and shows the empty state at
        // once.
        shadowOf(adapter).setEnabled(false)
        val off = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        off.view<View>(R.id.btnScan).performClick()
        assertEquals(View.GONE, off.view<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, off.view<View>(R.id.tvNoDevices).visibility)
    }

    @Test
    fun missingPermissionsAreRequestedBeforeAnyScan() {
        // Neither permission is granted here, only the adapter is enabled.
        shadowOf(adapter).setEnabled(true)
        val add = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        add.view<View>(R.id.btnScan).performClick()
        // No discovery runs until the request is answered, and both permissions are asked for
        // together, in this order.
        assertFalse(adapter.isDiscovering)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(add).lastRequestedPermission.requestedPermissions.toList())
    }
}
