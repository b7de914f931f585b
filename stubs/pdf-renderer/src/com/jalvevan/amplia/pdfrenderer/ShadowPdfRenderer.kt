/*
 * Stand-in for the host's part: Android's PdfRenderer is native and Robolectric has none. These
 * Robolectric shadows hand on to PDFBox, with only the members PDFViewer calls: the renderer reads
 * the PDF from the file descriptor and counts its pages; a page gives its size in points and draws
 * PDFBox's rendering of itself into the bitmap. Registered in src/test/resources/robolectric.properties.
 */
package com.jalvevan.amplia.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var document: PDDocument
    val renderer by lazy { PDFRenderer(document) }

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() {
        document.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private val box get() = owner.document.getPage(index).cropBox

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = box.width.toInt()

    @Implementation
    fun getHeight(): Int = box.height.toInt()

    /** The page fills the bitmap, on a transparent background as on a device. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = owner.renderer.renderImage(index, destination.width / box.width, ImageType.ARGB)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    /** A page holds nothing of its own to close. */
    @Implementation
    fun close() {}
}
