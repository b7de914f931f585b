/*
 * Shows one service request, passed in as a JSON string under the "selected" argument, by filling
 * text views from its fields and formatting its creation time as a local date and time. It also
 * rotates a random ad image through a main-thread handler. All pending callbacks on that handler
 * are removed when the view is destroyed.
 */
package com.jalvevan.amplia

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fasterxml.jackson.databind.ObjectMapper
import java.text.DateFormat
import java.util.Calendar
import java.util.Random

class RequestServiceDetail : Fragment() {
    private val om = ObjectMapper()
    private var handlerRunnable: Runnable? = null
    internal val adHandler = Handler(Looper.getMainLooper())
    lateinit var advertising: ImageView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.request_service_detail, container, false)

        // The fragment must be created with an arguments bundle holding "selected", or this throws
        // before any view is filled.
        val args = arguments!!
        val sel = args.getString("selected")
        // Every key read below must exist in the JSON, because Jackson's field lookup gives null
        // for a missing key and the chained asText or asLong call would then throw.
        val selObj = om.readTree(sel)
        val rd_title = root.findViewById<TextView>(R.id.rsd_title)
        rd_title.text = selObj["caseType"].asText()
        val rsd_which_service = root.findViewById<TextView>(R.id.rsd_which_service)
        rsd_which_service.text = selObj["serviceName"].asText()
        val rsd_best_time = root.findViewById<TextView>(R.id.rsd_best_time)
        rsd_best_time.text = selObj["contactTime"].asText()
        val rsd_contactMethod = root.findViewById<TextView>(R.id.rsd_contactMethod)
        rsd_contactMethod.text = selObj["contactMethod"].asText()
        val ca = Calendar.getInstance()
        // "createdon" is read as epoch milliseconds: 0 would show the start of 1970 UTC, converted
        // to the device's time zone by the formatter.
        ca.timeInMillis = selObj["createdon"].asLong()
        val rsd_date_request = root.findViewById<TextView>(R.id.rsd_date_request)
        rsd_date_request.text = DateFormat.getDateTimeInstance().format(ca.time)
        val rsd_status = root.findViewById<TextView>(R.id.rsd_status)
        rsd_status.text = selObj["requestStatus"].asText()

        advertising = root.findViewById(R.id.rsd_advertising)
        val rand = Random()
        // The one-element array is a mutable cell shared across runs of the runnable, so the first
        // ad swap switches it from 1000 to 10000 ms.
        val delay = intArrayOf(1000)
        // Shows a random ad; retries after 1s while none are loaded, then rotates every 10s
        val runnableAd: Runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val pos = rand.nextInt(BaseActivity.ads.size)
                    val thumbnail = BaseActivity.ads[pos]
                    advertising.setImageBitmap(thumbnail)
                    delay[0] = 10000
                }
                adHandler.postDelayed(this, delay[0].toLong())
            }
        }
        handlerRunnable = runnableAd
        adHandler.post(runnableAd)

        return root
    }

    override fun onDestroyView() {
        // Clearing every pending post stops the self-reposting runnable, which would otherwise
        // keep reaching for this fragment's ImageView after the view is gone.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
