/*
 * Shows a single notification's type, date and message, taken from the fragment arguments, under
 * an ad image that changes at random. The date argument is read as epoch milliseconds and
 * formatted with the device's default date-time style. The ad runnable is posted once in
 * onCreateView and keeps rescheduling itself on adHandler until onDestroyView removes every
 * pending callback.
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

class NotificationDetail: Fragment() {
    val adHandler = Handler(Looper.getMainLooper())
    var handlerRunnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.notification_detail, container, false)
        val type: TextView = view.findViewById(R.id.notdetail_title)
        val date: TextView = view.findViewById(R.id.notifdetail_date)
        val message: TextView = view.findViewById(R.id.notifdetail_message)

        // arguments must be set or the !! throws; a missing "type" or "message" key leaves that
        // text empty.
        type.text = arguments!!.getString("type")
        // A missing "date" key reads as 0, which the formatter then shows as the epoch start.
        val l = arguments!!.getLong("date")
        val c = Calendar.getInstance()
        c.timeInMillis = l
        date.text = DateFormat.getDateTimeInstance().format(c.time)
        message.text = arguments!!.getString("message")

        val advertising: ImageView = view.findViewById(R.id.notifdetail_advertsing)
        val random = Random()
        val adDelay = intArrayOf(1000)

        // Shows a random ad, first after 1 s, then every 10 s once ads are loaded
        val adRunnable: Runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size>0) {
                    val index = random.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }

        // Runs immediately, then keeps reposting itself on adHandler until the view is destroyed.
        adHandler.post(adRunnable)
        return view
    }

    override fun onDestroyView() {
        // Passing null removes every pending callback and message on adHandler, which ends the ad
        // loop.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
