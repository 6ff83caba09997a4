/*
 * Tests the printer settings screen under Robolectric, checking the empty state, the printer list
 * and deletion. Each test saves printers through a PrinterManager built on the test application
 * before launching the activity, so the screen starts with those printers. The activity is
 * relaunched after saving rather than reused. rowTexts lays the list out so its rows exist, then
 * reads each row's name and address.
 */
package com.zentatec.mobileprint

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Throws a NullPointerException when the layout has no view with this id.
 */
fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** Name and MAC of each row that the list shows. */
fun rowTexts(list: RecyclerView): List<String> {
    // A RecyclerView creates no child rows until it is measured and laid out, so childCount would
    // be 0 without these two calls.
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        row.findViewById<TextView>(R.id.tvPrinterName)!!.text.toString() + " " +
            row.findViewById<TextView>(R.id.tvPrinterAddress)!!.text
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val manager = PrinterManager(RuntimeEnvironment.getApplication())

    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun listsSavedPrintersOrShowsEmptyState() {
        val empty = launch()
        assertEquals("Yazıcı Ayarları v2", empty.title)
        assertEquals(R.style.Theme_ZentaTecMobilePrint, shadowOf(empty).callGetThemeResId())
        assertEquals(View.VISIBLE, empty.view<View>(R.id.tvEmptyState).visibility)
        assertEquals(View.GONE, empty.view<View>(R.id.recyclerViewPrinters).visibility)

        manager.savePrinter(PrinterDevice("MPT-II", "00:11:22:33:44:55"))
        manager.savePrinter(PrinterDevice("D520", "66:77:88:99:AA:BB"))
        // A name with ';' and '|' must come back unchanged, in the order it was saved.
        manager.savePrinter(PrinterDevice("Depo; Kasa|2", "77:88:99:AA:BB:CC"))
        val activity = launch()
        assertEquals(View.GONE, activity.view<View>(R.id.tvEmptyState).visibility)
        assertEquals(listOf("MPT-II 00:11:22:33:44:55", "D520 66:77:88:99:AA:BB", "Depo; Kasa|2 77:88:99:AA:BB:CC"),
            rowTexts(activity.view(R.id.recyclerViewPrinters)))
    }

    @Test
    fun deleteButtonRemovesPrinterAndLastOneShowsEmptyState() {
        manager.savePrinter(PrinterDevice("MPT-II", "00:11:22:33:44:55"))
        manager.savePrinter(PrinterDevice("D520", "66:77:88:99:AA:BB"))
        val activity = launch()
        val list = activity.view<RecyclerView>(R.id.recyclerViewPrinters)
        // Lays the list out so that getChildAt(0) has a row to click.
        rowTexts(list)

        list.getChildAt(0).findViewById<View>(R.id.btnDelete)!!.performClick()
        assertEquals(listOf(PrinterDevice("D520", "66:77:88:99:AA:BB")), manager.getPrinters())
        // Lays the list out again, because the deletion changes which rows are bound.
        assertEquals(listOf("D520 66:77:88:99:AA:BB"), rowTexts(list))

        list.getChildAt(0).findViewById<View>(R.id.btnDelete)!!.performClick()
        assertEquals(emptyList<PrinterDevice>(), manager.getPrinters())
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvEmptyState).visibility)
        assertEquals(View.GONE, list.visibility)
    }
}
