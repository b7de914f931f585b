/*
 * Shows why a card payment failed, using a JSON string passed in the "paymentParams" argument, and
 * offers a button back to the main screen and a button to retry the payment. An "error" key in
 * that JSON selects a connection-lost message. Without it, the screen shows the transaction status
 * and the order reference. The screen runs the same ad rotation as the main screen, but its
 * handler, runnable and delay live in the companion object, so every instance shares them.
 */
package com.jalvevan.amplia

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.BaseActivity.Companion.ads
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Random

class MakePaymentFACFail : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.fragment_make_payment_fac_fail, container, false)

        // Requires arguments holding "paymentParams"; the value's string form is parsed as JSON.
        val paramsStr = arguments!!.get("paymentParams").toString()
        val paramsTree = om.readTree(paramsStr)

        val fail_message : TextView =view.findViewById(R.id.fac_fail_text1)
        val fail_status : TextView =view.findViewById(R.id.fac_fail_text2)
        val fail_reference : TextView =view.findViewById(R.id.fac_fail_text3)
        val fail_title : TextView =view.findViewById(R.id.fac_fail_title)

        // Only the presence of "error" matters here, not its value.
        if (paramsTree.get("error")!=null){
            fail_status.text = ""
            fail_reference.text = ""
            fail_message.text="Please contact our support at 800-555-0199 to verify your transaction status"
            fail_title.text="Connection lost"
        }
        else{
            if (paramsTree.get("transactionStatus")!=null){
                fail_status.text=paramsTree.get("transactionStatus").asText()
            }
            // In this branch the JSON must contain "orderId", or get returns null and asText
            // fails.
            fail_reference.text="FAC reference #: "+paramsTree.get("orderId").asText()
        }

        val advertising : ImageView =view.findViewById(R.id.fac_fail_advertising)

        handlerRunnable = object : Runnable {
            override fun run() {
                if (ads.size>0) {
                    val index = random.nextInt(ads.size)
                    advertising.setImageBitmap(ads[index])
                    // adDelay is shared, so once any instance has shown an ad, a later visit still
                    // shows its first ad at once but then waits 10000 ms between changes.
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        adHandler.post(handlerRunnable!!)

        val btn_done: Button =view.findViewById(R.id.fac_fail_done)
        btn_done.setOnClickListener(View.OnClickListener {
            // Finds the nav controller from this fragment's root view, which exists while the
            // button can be clicked.
            val nav=Navigation.findNavController(this@MakePaymentFACFail.view!!)
            nav.navigate(R.id.action_MakePaymentFACFail_to_MainScreen)
        })

        val btn_try_again: Button =view.findViewById(R.id.fac_fail_try_again)
        btn_try_again.setOnClickListener(View.OnClickListener {
            val nav=Navigation.findNavController(this@MakePaymentFACFail.view!!)
            nav.navigate(R.id.action_MakePaymentFACFail_to_MakePaymentFAC)
        })

        return view
    }

    override fun onDestroyView() {
        // The shared handler loses all pending callbacks, including any queued by another
        // instance.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * These values live as long as the class, not the fragment instance.
     */
    companion object{
        val om = ObjectMapper()
        val adHandler = Handler(Looper.getMainLooper())
        private var handlerRunnable: Runnable? = null
        val random = Random()
        val adDelay = intArrayOf(1000)
    }
}
