/*
 * Shows saved printers in a list with an empty-state message, and opens AddPrintersActivity to add
 * more. The list is reloaded from PrinterManager in onResume, so printers added on the other
 * screen appear when the user returns here. It is also reloaded after each delete.
 */
package com.zentatec.mobileprint

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zentatec.mobileprint.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var printerManager: PrinterManager
    private lateinit var printerAdapter: PrinterAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        enableEdgeToEdge()
        setContentView(binding.root)
        title = "Yazıcı Ayarları v2"
        // Created before the RecyclerView setup, so the delete callback and the reload in onResume
        // always find it.
        printerManager = PrinterManager(this)

        setupRecyclerView()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        loadPrinters()
    }

    private fun setupRecyclerView() {
        // The adapter starts empty. When the callback fires, it removes that printer by address
        // and reloads the whole list.
        printerAdapter = PrinterAdapter(emptyList()) { printer ->
            printerManager.removePrinter(printer.address)
            loadPrinters()
        }
        binding.recyclerViewPrinters.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewPrinters.adapter = printerAdapter
    }

    private fun setupListeners() {
        binding.btnAddPrinter.setOnClickListener {
            startActivity(Intent(this, AddPrintersActivity::class.java))
        }
    }

    private fun loadPrinters() {
        val printers = printerManager.getPrinters()
        // With no printers the adapter is not updated, because the list is hidden and only the
        // empty-state text shows.
        if (printers.isEmpty()) {
            binding.tvEmptyState.visibility = View.VISIBLE
            binding.recyclerViewPrinters.visibility = View.GONE
        } else {
            binding.tvEmptyState.visibility = View.GONE
            binding.recyclerViewPrinters.visibility = View.VISIBLE
            printerAdapter.updateData(printers)
        }
    }
}
