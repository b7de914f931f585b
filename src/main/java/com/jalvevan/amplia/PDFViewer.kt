/*
 * Shows a PDF fetched from the backend as page images in a WebView, while an ImageView cycles
 * through ads. onCreateView reads the "filename" argument and the stored username and token,
 * starts the ad loop, then calls getPDF. getPDF posts the request on a single-thread executor and
 * hands the reply back to the main thread through myHandler. An "ok" reply is base64-decoded into
 * the cache directory and passed to renderizePDF, and a "loggedoff" reply navigates to the main
 * screen. onDestroyView stops the ad loop.
 */
package com.jalvevan.amplia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.concurrent.Executors

class PDFViewer : Fragment() {
    private val TAG = "PDFViewer"
    private val MY_PREFS_NAME = "ampliaPrefs"
    private lateinit var pdfview:WebView
    private lateinit var pbarPDF:ProgressBar
    internal lateinit var pdf_advertising:ImageView
    private lateinit var om:ObjectMapper
    private lateinit var utils:Utils
    private var username:String? = null
    private var token:String? = null
    private var filename:String? = null
    private lateinit var pdfBase64:String
    private lateinit var pdfFile: File
    internal val adHandler = Handler(Looper.getMainLooper())
    private var handlerRunnable: Runnable? = null
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pdfviewer, container, false)
        val random = Random()
        // The delay sits in a one-element array so the Runnable can change it between runs: 1000
        // ms while no ads exist, then 10000 ms once one is shown.
        val delay = intArrayOf(1000)
        filename = this.arguments?.getString("filename")
        pdf_advertising = view.findViewById(R.id.pdf_advertising)
        pdfview = view.findViewById(R.id.pdfview)
        pdfview.settings.builtInZoomControls = true
        pdfview.settings.displayZoomControls = false
        pdfview.setInitialScale(150)
        pbarPDF = view.findViewById(R.id.pbarPDF)
        om = ObjectMapper()
        utils = Utils()
        val prefs = this.context?.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)
        // Shows a random ad; retries every second until ads exist, then rotates every 10 seconds
        handlerRunnable = object :Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    pdf_advertising.setImageBitmap(BaseActivity.ads[random.nextInt(BaseActivity.ads.size)])
                    delay[0] = 10000
                }
                adHandler.postDelayed(this, delay[0].toLong())
            }
        }
        // The first run happens at once, and each run schedules the next, so the loop continues
        // until onDestroyView clears adHandler.
        adHandler.post(handlerRunnable!!)
        getPDF()
        return view
    }

    override fun onDestroyView() {
        // Clears every pending ad runnable so the loop no longer touches pdf_advertising after the
        // view is gone.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Renders each page of pdfFile to a bitmap at the page's own size, encodes it as a PNG data
     * URI and appends it in its own div, in page order. A three-page file therefore gives three
     * stacked images in a single HTML string, loaded into pdfview. pdfFile must already be
     * written, and since pdfview is touched, the shown caller runs it on the main thread. Any
     * failure is only logged.
     */
    fun renderizePDF() {
        try {
            val desc = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(desc)
            val pageCount = renderer.pageCount
            val imagesHtml = StringBuilder()
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                val imgStr = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                imagesHtml.append("<div><img src='").append(imgStr).append("' alt='' /></div>")
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next one is opened.
                page.close()
            }
            val data = "<html><body>{IMAGE_PLACEHOLDER}</body></html>".replace(
                "{IMAGE_PLACEHOLDER}", imagesHtml.toString()
            )

            pdfview.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "")

            // The HTML is already self-contained, so the renderer and descriptor can be closed
            // after loading it.
            renderer.close()
            desc.close()
        } catch (e: Exception) {
            Log.e(TAG,"",e)
        }
    }

    /**
     * Sends username, token and filename to "viewInvoice" off the main thread, then acts on the
     * reply on the main thread. If credentials are missing or the request throws, obj stays an
     * empty node with no "result", so only the progress bar is hidden.
     */
    private fun getPDF()
    {
        myExecutor.execute {
            myHandler.post { pbarPDF.visibility = View.VISIBLE }
            var obj:JsonNode = om.createObjectNode()

            try {
                if (username != null && token != null) {
                    with(om.createObjectNode()) {
                        put("username", username)
                        put("token", token)
                        put("filename", filename)
                        obj = utils.doPost(this, "viewInvoice")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG,"",e)
            }
            myHandler.post {
                // The view may have been destroyed while the request ran, so the result is dropped
                // instead of touching views.
                if (view == null) return@post
                pbarPDF.visibility = View.GONE
                if (obj.get("result") != null) {
                    // Lowercased so that, for example, "OK" and "LoggedOff" also match.
                    val res:String = obj.get("result").asText().lowercase()
                    if (res == "loggedoff") {
                        Log.e(TAG,"logged off")
                        Navigation.findNavController(view!!).navigate(R.id.action_pdfViewer_to_MainScreen)
                    }
                    else if (res == "ok") {
                        Log.i(TAG,obj.toString())
                        if (obj.get("pdf") != null) {
                            try {
                                pdfBase64 = obj.get("pdf").asText()
                                // A missing "filename" argument makes filename!! throw, which the
                                // catch below logs.
                                pdfFile = File(this.context?.cacheDir, filename!!)
                                pdfFile.writeBytes(Base64.decode(pdfBase64,Base64.DEFAULT))

                                // Called only after the bytes are written, because renderizePDF
                                // reads the file back from disk.
                                renderizePDF()
                            } catch (e:Exception) {
                                Log.e(TAG,"",e)
                            }
                        }
                    }

                }
            }
        }
    }
}
