/*
 * Builds the home screen: a greeting from saved preferences, a rotating advertisement image and a
 * menu list whose taps navigate to other screens. When the view is created, a main-thread loop
 * starts that shows a random bitmap from the shared ads list. The fragment also asks Firebase for
 * a messaging token and sends it to the server. It then requests ad image addresses and downloads
 * each image on its own thread into that same list. The username and token read from preferences
 * go into both server requests, and onDestroyView stops the rotation loop.
 */
package com.jalvevan.amplia

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.BaseActivity.Companion.ads
import com.jalvevan.amplia.adapters.MyMenuAdapter
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.messaging.FirebaseMessaging
import java.io.BufferedInputStream
import java.net.URL
import java.util.Random
import java.util.concurrent.Executors

class MainScreen : Fragment() {
    private var menuList: ListView? = null
    private lateinit var advertising: ImageView
    private var username: String? = null
    private var token: String? = null
    private var firstName: String? = null

    /**
     * Bound to the main looper so the rotation runnable can set the ImageView directly.
     */
    internal val adHandler = Handler(Looper.getMainLooper())
    private var handlerRunnable: Runnable? = null
    internal val random = Random()
    /**
     * A one-element array so the runnable can change its own interval: 1000 ms while no ad is
     * loaded, then 10000 ms once one has been shown.
     */
    internal val adDelay = intArrayOf(1000)


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view=inflater.inflate(R.layout.main_screen, container, false)

        handlerRunnable = object : Runnable {
            override fun run() {
                if (ads.size>0) {
                    // nextInt(size) gives 0 to size-1, so with 3 ads the index is 0, 1 or 2.
                    val index = random.nextInt(ads.size)
                    advertising.setImageBitmap(ads[index])
                    adDelay[0] = 10000
                }
                // Reschedules itself every time, whether or not an ad was shown; only
                // onDestroyView ends the loop.
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        // post only queues the runnable, and onCreateView runs on the main thread, so the first
        // run happens after this method returns and advertising has been assigned.
        adHandler.post(handlerRunnable!!)

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(logTag, "getInstanceId failed", task.exception)
                    // On failure nothing is sent to the server; the screen still works.
                    return@addOnCompleteListener
                }

                val firebaseToken = task.result!!

                StoreToken(firebaseToken)
            }

        // With no context, prefs is null and username, token and firstName all stay null; a
        // missing firstName key gives "", so the greeting reads just "Welcome ".
        val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token= prefs?.getString("token", null)
        firstName = prefs?.getString("firstName", "")

        menuList=view.findViewById(R.id.menuList)
        advertising=view.findViewById(R.id.advertising)
        val user : TextView =view.findViewById(R.id.userMarquee)
        user.text = "Welcome "+firstName

        // Called after username and token are read, because the ad request body uses them.
        GetAdvertising()

        val menuItems = arrayOf("Make payment", "Payment history", "View bills", "Manage your WiFi","My Smart Wi-Fi","Refer a customer", "Request services","Support")
        val adapter = MyMenuAdapter(requireContext(), menuItems)
        menuList?.adapter = adapter

        menuList?.setOnItemClickListener { _, _, position, _ ->
            val nav =
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            // Matching is by label text, so each case string must equal its entry in menuItems
            // exactly; a label with no case does nothing when tapped.
            when(menuItems[position]){ //Add here a case to the items you want to navigate with each case. ID are defined in the navigation graphs.
                "Make payment"->nav.navigate(R.id.action_Mainscreen_to_MakePayment)
                "Payment history"->nav.navigate(R.id.action_Mainscreen_to_MyPaymentHistory)
                "View bills"->nav.navigate(R.id.action_Mainscreen_to_MyBills)
                "Manage your WiFi"->nav.navigate(R.id.action_Mainscreen_to_Wifi)
                "My Smart Wi-Fi"->nav.navigate(R.id.action_Mainscreen_to_SmartWifi)
                "Refer a customer"->nav.navigate(R.id.action_MainScreen_to_Referrals)
                "Request services"->nav.navigate(R.id.action_Mainscreen_to_RequestService)
                "Support"->nav.navigate(R.id.action_Mainscreen_to_ContactUs)
            }
        }

        return view
    }

    override fun onDestroyView() {
        // A null token removes every pending callback on this handler, which stops the rotation
        // loop.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The server reply is ignored; any exception in the request is only logged.
     */
    private fun StoreToken(firebaseToken:String){
        myExecutor.execute {
            try {
                val args = om.createObjectNode()
                args.put("mobileToken", firebaseToken)
                args.put("token",token)
                args.put("id", "updateUserMobileToken")
                args.put("username", username)
                args.put("tokenType","Android")
                utils.doPost(args, "ampliaSS2")

            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
        }
    }

    private val om = ObjectMapper()
    private val logTag = "amplia-MAINSCREEN"
    private val utils = Utils()
    private val prefsName = "ampliaPrefs"

    /**
     * A single thread, so the token update and the ad request run one at a time, in the order they
     * were submitted.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    private fun GetAdvertising(){
        myExecutor.execute {
            try {
                val args=om.createObjectNode()
                args.put("username", username)
                args.put("token", token)

                val adType = "getAd"
                val jsonResult: JsonNode = utils.doPost(args, adType)

                // The reply is inspected on the main thread, but each image download is started
                // from here on a new thread.
                myHandler.post {
                    // Images are fetched only when "result" exists and equals "ok"; any other
                    // reply is dropped silently.
                    if (jsonResult.get("result") != null && jsonResult.get("result").asText() == "ok") {
                        if (jsonResult.get("images") != null) {
                            // Each ad image is downloaded on its own thread and added to the shared list
                            for (img in jsonResult.get("images")) {
                                Thread(Runnable {
                                    try {
                                        // An element without "imageHref" throws here; the catch
                                        // below logs it and only that image is skipped.
                                        val url = URL(img.get("imageHref").asText())
                                        val connection = url.openConnection()
                                        connection.connect()
                                        val inputStream = connection.inputStream
                                        val bufferedInputStream = BufferedInputStream(inputStream)
                                        val bitmap = BitmapFactory.decodeStream(bufferedInputStream)
                                        bufferedInputStream.close()
                                        inputStream.close()
                                        // The rotation loop reads from this list, so a new bitmap
                                        // can appear on its next tick.
                                        ads.add(bitmap)
                                    } catch (e: Exception) {
                                        Log.e(logTag, "", e)
                                    }
                                }).start()
                            }

                        }
                    }
                }

            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

        }
    }
}
