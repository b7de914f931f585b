/*
 * Shows one referral as label and value rows. It reads the JSON that the list screen put under the
 * key "z" in the arguments and turns each field into a ReferalDetailRow for the adapter. The
 * business name row appears only for the Business referral type, and the date uses the default
 * date-time format. The same random banner rotation as the list screen runs while the view exists
 * and stops in onDestroyView.
 */
package com.jalvevan.amplia

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.jalvevan.amplia.BaseActivity.Companion.ads
import com.jalvevan.amplia.adapters.ReferalDetailRowAdapter
import com.jalvevan.amplia.beans.ReferalDetailRow
import com.fasterxml.jackson.databind.ObjectMapper
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

class ReferralsDetail : Fragment() {

    private var handlerRunnable: Runnable? = null
    internal val adHandler = Handler(Looper.getMainLooper())
    internal lateinit var advertising: ImageView
    private lateinit var refList: ListView
    private val om = ObjectMapper()
    private lateinit var rlAd: ReferalDetailRowAdapter
    /**
     * Shared with the adapter, so rows are filled in place and then announced with
     * notifyDataSetChanged.
     */
    private val rows = ArrayList<ReferalDetailRow>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.referral_detail, container, false)

        // handler for updating the banners in the screen
        val random = Random()
        // The first tick runs at once; it retries every second until a banner exists, then every
        // 10 seconds.
        var adDelay = 1000
        val myRunnable = Runnable {
            if (ads.size > 0) {
                val which = random.nextInt(ads.size)
                advertising.setImageBitmap(ads[which])
                adDelay = 10000
            }
            if (handlerRunnable != null)
                adHandler.postDelayed(handlerRunnable!!, adDelay.toLong())
        }
        handlerRunnable = myRunnable
        advertising = view.findViewById<ImageView>(R.id.referrals_detail_advertising)
        refList = view.findViewById<ListView>(R.id.referrals_detail_list)

        rlAd = ReferalDetailRowAdapter(requireContext(), rows)
        refList.adapter = rlAd

        // The arguments must hold "z"; its field names are those of the serialized ReferalRow,
        // such as name, refType and incidentDate.
        val n = om.readTree(arguments!!.getString("z"))

        // The view is made again on the same fragment when the user comes back to it.
        rows.clear()
        rows.add(ReferalDetailRow("Name:", n["name"].asText()))
        // Exact, case-sensitive match, so any other referralType text skips the business name row.
        if (n["refType"].asText() == "Business") {
            rows.add(ReferalDetailRow("Business name:", n["businessName"].asText()))
        }
        rows.add(ReferalDetailRow("Address / City:", n["address"].asText()))
        rows.add(ReferalDetailRow("Contact:", n["contact"].asText()))
        rows.add(ReferalDetailRow("Email:", n["email"].asText()))
        rows.add(ReferalDetailRow("Referral type:", n["refType"].asText()))
        rows.add(ReferalDetailRow("Interested in which service:", n["interestedIn"].asText()))

        val c = Calendar.getInstance()
        // Jackson writes a Date as epoch milliseconds by default, so incidentDate is read back as
        // a long.
        c.timeInMillis = n["incidentDate"].asLong()
        // Uses the device's default locale and style, so the same time reads differently on other
        // devices.
        val df = DateFormat.getDateTimeInstance()
        rows.add(ReferalDetailRow("Date of referral:", df.format(c.time)))
        rows.add(ReferalDetailRow("Status:", n["status"].asText()))

        //update rows in the listview
        rlAd.notifyDataSetChanged()

        // start update of banners
        adHandler.post(myRunnable)
        return view
    }

    override fun onDestroyView() {
        // Stops the banner loop before the view goes, so no tick sets an image on a removed
        // ImageView.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


}
