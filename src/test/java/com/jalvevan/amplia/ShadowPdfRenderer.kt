package com.jalvevan.amplia

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part: Android's PDF renderer is native and Robolectric has none, so under this
 * stand-in it opens the file and renders no pages.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {}

    @Implementation
    fun getPageCount(): Int = 0

    @Implementation
    fun close() {}
}
