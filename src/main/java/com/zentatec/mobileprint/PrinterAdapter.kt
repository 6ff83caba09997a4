/*
 * RecyclerView adapter that binds each PrinterDevice's name and address into an item row whose
 * single button label comes from buttonText, while updateData swaps the whole list and redraws
 * every row.
 */
package com.zentatec.mobileprint

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zentatec.mobileprint.databinding.ItemPrinterBinding

/**
 * Shows one row per PrinterDevice and leaves what the row button does to the caller through
 * onButtonClick.
 */
class PrinterAdapter(
    private var printers: List<PrinterDevice>,
    private val buttonText: Int = R.string.deleteDevice,
    private val onButtonClick: (PrinterDevice) -> Unit
) : RecyclerView.Adapter<PrinterAdapter.PrinterViewHolder>() {

    class PrinterViewHolder(val binding: ItemPrinterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
        val binding = ItemPrinterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PrinterViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
        val printer = printers[position]
        holder.binding.tvPrinterName.text = printer.name
        holder.binding.tvPrinterAddress.text = printer.address
        holder.binding.btnDelete.setText(buttonText)
        
        // The listener captures the item bound at this moment, so a recycled holder gets a new
        // listener on every bind.
        holder.binding.btnDelete.setOnClickListener {
            onButtonClick(printer)
        }
    }

    override fun getItemCount() = printers.size

    /**
     * Stores the given list reference instead of a copy, and notifyDataSetChanged rebinds all rows
     * because no finer change events are sent.
     */
    fun updateData(newPrinters: List<PrinterDevice>) {
        printers = newPrinters
        notifyDataSetChanged()
    }
}
