/*
 * Holds a printer's name and address, compared by value.
 */
package com.zentatec.mobileprint

data class PrinterDevice(val name: String, val address: String)
