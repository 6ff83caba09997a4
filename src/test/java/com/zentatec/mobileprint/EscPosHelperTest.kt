/*
 * Checks the ESC/POS raster that getPrintImageCommands builds for a small bitmap, byte by byte.
 */
package com.zentatec.mobileprint

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosHelperTest {

    @Test
    fun rasterSetsBlackBitsMostSignificantFirstWithPaddingUnset() {
        // 10 x 2: the first row black in its first three dots, the second row black throughout.
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (x in 0 until 3) bitmap.setPixel(x, 0, Color.BLACK)
        for (x in 0 until 10) bitmap.setPixel(x, 1, Color.BLACK)

        // For 10 dots, (10 + 7) / 8 = 2 bytes a row and 2 rows. Row 0 gives 1110 0000 = E0, 00.
        // Row 1 gives FF, then 1100 0000 = C0, with its six padding bits cleared.
        val expected = byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0) +
            byteArrayOf(0xE0.toByte(), 0x00, 0xFF.toByte(), 0xC0.toByte())
        assertArrayEquals(expected, EscPosHelper.getPrintImageCommands(bitmap, 10))
    }
}
