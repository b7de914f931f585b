/*
 * Shows one contact query, taking its creation time, text, title and status from the fragment
 * arguments, with an ad image that rotates beneath them. The rotation runs as a self-reposting
 * Runnable on a main-thread Handler that onDestroyView clears, so the loop lasts only as long as
 * the view.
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

import java.text.DateFormat
import java.util.Calendar
import java.util.Random

class ContactUsDetail : Fragment() {
    /**
     * Kept as a field so onDestroyView can cancel the ad loop posted in onCreateView.
     */
    internal val adHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.contact_us_detail, container, false)

        val ctusDate = view.findViewById<TextView>(R.id.contact_us_detail_date)
        val ctusQuery = view.findViewById<TextView>(R.id.contact_us_detail_query)
        val ctusTitle = view.findViewById<TextView>(R.id.contact_us_detail_title)
        val ctusStatus = view.findViewById<TextView>(R.id.contact_us_detail_status)

        //Start ads
        // Retries every second until BaseActivity.ads has entries, then shows a random ad every 10
        // seconds.
        val advertising: ImageView = view.findViewById(R.id.contact_us_detail_advertising)
        val rand = Random()
        var adDelay = 1000
        adHandler.post(object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    // nextInt(size) yields 0 to size-1, so with 3 ads the index is 0, 1 or 2.
                    val index = rand.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    adDelay = 10000
                }
                // Reposts itself on every run, until onDestroyView removes it.
                adHandler.postDelayed(this, adDelay.toLong())
            }
        })
        //End ads

        val calendar = Calendar.getInstance()
        // createdon holds epoch milliseconds and is shown in the default locale's date-time style.
        // A missing arguments bundle throws here.
        calendar.timeInMillis = arguments!!.getLong("createdon")
        val date: String = DateFormat.getDateTimeInstance().format(calendar.time)
        ctusDate.text = date
        ctusQuery.text = arguments!!.getString("query")
        ctusTitle.text = arguments!!.getString("title")
        ctusStatus.text = arguments!!.getString("status")

        return view
    }

    override fun onDestroyView() {
        // A null token removes every pending post on this handler, stopping the ad Runnable before
        // it sets a bitmap on a released view.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
