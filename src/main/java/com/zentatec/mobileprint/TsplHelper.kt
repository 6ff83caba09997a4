/*
 * Builds TSPL command bytes for a label printer. getInitCommand sets label size, gap and direction
 * and clears the buffer. getPageCommand turns a bitmap into a 1-bit raster and wraps it in BITMAP
 * and PRINT commands, and getFinalizeCommand adds a beep. Page commands carry no size or gap, so
 * the printer uses the last setup sent, and the bitmap prints at its pixel size with no scaling.
 */
package com.zentatec.mobileprint

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object TsplHelper {

    // 1. KURULUM KOMUTLARI
    fun getInitCommand(labelWidthMm: Int, labelHeightMm: Int): ByteArray {
        val output = ByteArrayOutputStream()
        // Sizes are whole millimetres, and the gap between labels is fixed at 2 mm. Each command
        // ends with CR LF.
        output.write("SIZE ${labelWidthMm} mm, ${labelHeightMm} mm\r\n".toByteArray())
        output.write("GAP 2 mm, 0 mm\r\n".toByteArray())
        output.write("DIRECTION 1\r\n".toByteArray())
        output.write("SET TEAR ON\r\n".toByteArray())
        output.write("CLS\r\n".toByteArray())
        return output.toByteArray()
    }

    // 2. SAYFA BASMA
    fun getPageCommand(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        val width = bitmap.width
        val height = bitmap.height
        // Rounds up so that a partial last byte holds the leftover pixels, e.g. width 10 gives 2
        // bytes per row.
        val widthInBytes = (width + 7) / 8

        output.write("CLS\r\n".toByteArray())

        val bitmapData = convertToMonochrome1BppInverted(bitmap)

        // Komut formatı
        val cmd = "BITMAP 0,0,$widthInBytes,$height,0,"
        // The header is text, but the raster after it is raw binary of widthInBytes * height
        // bytes, with no separator in between.
        output.write(cmd.toByteArray())
        output.write(bitmapData)
        output.write("\r\n".toByteArray())
        output.write("PRINT 1,1\r\n".toByteArray())

        return output.toByteArray()
    }

    fun getFinalizeCommand(): ByteArray {
        return "SOUND 2,100\r\n".toByteArray()
    }

    // 1 BIT SİYAH BEYAZ ÇEVİRME
    internal fun convertToMonochrome1BppInverted(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height

        // Her satır için gereken byte sayısı (8 piksel = 1 byte)
        val widthInBytes = (width + 7) / 8
        val totalBytes = widthInBytes * height
        val bitmapData = ByteArray(totalBytes)

        val pixelBuffer = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val gray = ((pixel shr 16) and 0xFF) * 0.299 +
                        ((pixel shr 8) and 0xFF) * 0.587 +
                        (pixel and 0xFF) * 0.114
                pixelBuffer[y * width + x] = gray.toInt()
            }
        }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val oldPixel = pixelBuffer[index]

                // Esik degeri (128).
                // Eger pixel parlakligi 128'den küçükse: SİYAH (0)
                // Eger pixel parlakligi 128 veya büyükse: BEYAZ (255)
                val newPixel = if (oldPixel < 128) 0 else 255

                pixelBuffer[index] = newPixel
                // The error goes 7/16 to the right, 3/16 below-left, 5/16 below and 1/16
                // below-right, skipping neighbours past the edge. For example, gray 100 becomes 0
                // with an error of 100, which adds 43, 18, 31 and 6. Integer division truncates,
                // so a little error is lost, and neighbours may drift outside 0..255 before they
                // are thresholded.
                val quantError = oldPixel - newPixel
                if (x + 1 < width) pixelBuffer[index + 1] += quantError * 7 / 16
                if (y + 1 < height) {
                    if (x > 0) pixelBuffer[index + width - 1] += quantError * 3 / 16
                    pixelBuffer[index + width] += quantError * 5 / 16
                    if (x + 1 < width) pixelBuffer[index + width + 1] += quantError * 1 / 16
                }
            }
        }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixelVal = pixelBuffer[y * width + x]
                if (pixelVal >= 128) {
                    // For x = 9 and width 10, the pixel goes to byte y*2+1 at bit 6.
                    val byteIndex = (y * widthInBytes) + (x / 8)

                    val bitPosition = 7 - (x % 8)
                    bitmapData[byteIndex] =
                        (bitmapData[byteIndex].toInt() or (1 shl bitPosition)).toByte()
                }
            }
        }

        return bitmapData
    }
}
