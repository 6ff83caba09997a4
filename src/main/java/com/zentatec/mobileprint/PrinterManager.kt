/*
 * Keeps saved printers in shared preferences as one string, with entries joined by ";" and name
 * and address split by "|". Names pass through Uri.encode, which escapes both separators, so a
 * name like "A|B" cannot break parsing. Every method re-reads and rewrites the whole string.
 */
package com.zentatec.mobileprint

import android.content.Context
import android.net.Uri
import androidx.core.content.edit

class PrinterManager(context: Context) {
    private val prefs = context.getSharedPreferences("ZentaTecPrinters", Context.MODE_PRIVATE)

    fun savePrinter(printer: PrinterDevice) {
        val printers = getPrinters().toMutableList()
        // Saving an address that is already present is ignored, even if the name differs.
        if (printers.any { it.address == printer.address }) return
        printers.add(printer)
        val data = printers.joinToString(";") { "${Uri.encode(it.name)}|${it.address}" }
        prefs.edit { putString("saved_printers", data) }
    }

    fun getPrinters(): List<PrinterDevice> {
        val data = prefs.getString("saved_printers", "") ?: ""
        if (data.isEmpty()) return emptyList()
        return data.split(";").map {
            val parts = it.split("|")
            PrinterDevice(Uri.decode(parts[0]), parts[1])
        }
    }

    fun removePrinter(address: String) {
        val printers = getPrinters().filter { it.address != address }
        val data = printers.joinToString(";") { "${Uri.encode(it.name)}|${it.address}" }
        // Removing the last printer stores an empty string, which getPrinters reads back as an
        // empty list.
        prefs.edit { putString("saved_printers", data).apply() }
    }
}
