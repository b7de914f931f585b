/*
 * Shows two buttons for a WiFi radio and passes the radio number and SSID it received as arguments
 * on to either the SSID editor or the password editor through the navigation graph.
 */
package com.jalvevan.amplia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

class UpdateWiFi : Fragment() {

    private var ssid: String? = null
    private var radio: Int = 0

    private val logTag = "amplia-UpdateWIFI"

    private lateinit var chwifi_chname: Button
    private lateinit var chwifi_chpass: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.update_wi_fi, container, false)

        // The fragment must be opened with arguments, since !! throws otherwise; a missing "radio"
        // key gives -1 and a missing "ssid" gives null, and both are passed on unchanged.
        arguments!!.let {
            ssid = it.getString("ssid")
            radio = it.getInt("radio", -1)
        }

        chwifi_chname = rootView.findViewById(R.id.chwifi_ssid)
        chwifi_chpass = rootView.findViewById(R.id.chwifi_password)

        // With no transformation method, the labels show exactly as written rather than through
        // the button's default text transformation.
        chwifi_chname.transformationMethod = null
        chwifi_chpass.transformationMethod = null

        // Built once and shared by both click listeners, so either destination gets the values
        // read when the view was created.
        val bundle = Bundle()
        bundle.putInt("radio", radio)
        bundle.putString("ssid", ssid)

        chwifi_chpass.setOnClickListener {
            Navigation.findNavController(it).navigate(R.id.action_UpdateWifi_to_UpdateWifiPassword, bundle)
        }

        chwifi_chname.setOnClickListener {
            Navigation.findNavController(it).navigate(R.id.action_UpdateWifi_to_UpdateWifiSSID, bundle)
        }

        return rootView
    }
}
