package com.zentatec.mobileprint

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object EscPosHelper {

    // ESC @: yazıcıyı ilk durumuna getirir.
    val RESET = byteArrayOf(0x1B, 0x40)

    val LINE_FEED = byteArrayOf(0x0A)

    // RASTER RESİM (GS v 0)
    fun getPrintImageCommands(bitmap: Bitmap, width: Int): ByteArray {
        // A bitmap of another width is scaled to width dots, keeping its aspect ratio.
        val image = if (bitmap.width == width) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, maxOf(1, bitmap.height * width / bitmap.width), true)
        val height = image.height
        val widthInBytes = (width + 7) / 8

        // TSPL sets a bit for white and ESC/POS for black, so the bits are flipped and the
        // padding bits at the end of each row are cleared again.
        val bitmapData = TsplHelper.convertToMonochrome1BppInverted(image)
        val lastByteMask = (0xFF shl (widthInBytes * 8 - width)) and 0xFF
        for (index in bitmapData.indices) {
            val mask = if (index % widthInBytes == widthInBytes - 1) lastByteMask else 0xFF
            bitmapData[index] = (bitmapData[index].toInt().inv() and mask).toByte()
        }

        val output = ByteArrayOutputStream()
        // GS v 0, normal mode; width in bytes and height in dots, low byte first.
        output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        output.write(byteArrayOf(widthInBytes.toByte(), (widthInBytes shr 8).toByte()))
        output.write(byteArrayOf(height.toByte(), (height shr 8).toByte()))
        output.write(bitmapData)
        return output.toByteArray()
    }
}
