/*
 * Runs a card payment screen: it reads the customer's identity from shared preferences, asks a
 * background thread for the outstanding balance and pre-fills the amount, and formats the card
 * number and expiry as they are typed. On the pay button every field is validated, a confirmation
 * dialog opens, and OK hands the values to completePayment, which posts them on the same
 * single-thread executor. The reply is handled on the main thread, where an HTML page is loaded
 * into the WebView or the screen navigates elsewhere. Finishing a load of either of two fixed
 * receiveInfo addresses leads to the success screen, and a companion-level handler rotates
 * advertising images until the view is destroyed.
 */
package com.jalvevan.amplia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.neovisionaries.i18n.CountryCode
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Field values set in onCreateView (identity, views, cvvLen through the filter) are read later by
 * the click listener and the background callbacks, so onCreateView must run first.
 */
class MakePaymentFAC : Fragment() {
    companion object {
        const val logTag = "MakePaymentFAC"
        const val prefsName = "ampliaPrefs"

        /**
         * One mapper for the whole class; it builds every request body and the bundle payloads
         * sent to the success and fail screens.
         */
        val om = ObjectMapper()
        /**
         * Lives in the companion, so it is shared by every instance of this fragment, and
         * onDestroyView clears everything posted to it.
         */
        val adHandler = Handler(Looper.getMainLooper())
        val random = Random()
        private var handlerRunnable: Runnable? = null
        /**
         * A one-element array used as a mutable delay for the ad runnable: 1000 ms until ads
         * exist, then 10 000 ms, and it keeps that value for later instances.
         */
        val adDelay = intArrayOf(1000)
        val utils = Utils()
    }

    /**
     * A single thread, so getOustanding and any later completePayment run strictly one after the
     * other in submission order.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Takes the background results back to the main thread, where views and navigation may be
     * touched.
     */
    private val myHandler: Handler = Handler(Looper.getMainLooper())

    private var facForm: View? = null
    private var pbar: ProgressBar? = null
    private var username: String? = null
    private var firstName: String? = null
    private var lastName: String? = null
    private var token: String? = null
    private var wv: WebView? = null
    private var facAmountDue: TextView? = null
    private var facAmount: EditText? = null
    /**
     * Filled from the "ok" payment reply and read again when the WebView reaches a receiveInfo
     * page.
     */
    var orderId: String? = null
    private var amount = 0.0
    /**
     * Kept across taps: if no CountryCode name equals the selected spinner text, the value from
     * the last match, or this initial one, is sent.
     */
    private var countryCode = 780

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_make_payment_fac, container, false)

        // getString falls back to "" for missing keys, so these fields are null only when the
        // fragment has no context, and then both network calls return without posting.
        val sharedPrefs = this.context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        this.username = sharedPrefs?.getString("username", "")
        this.firstName = sharedPrefs?.getString("firstName", "")
        this.lastName = sharedPrefs?.getString("lastName", "")
        this.token = sharedPrefs?.getString("token", "")
        // Started before the views below are bound, yet safe: its result is posted to the main
        // thread and cannot run until this onCreateView has returned and facAmount is set.
        getOustanding()

        val fnEdit = view.findViewById<EditText>(R.id.fac_firstname)
        val adImage = view.findViewById<ImageView>(R.id.fac_advertising)
        val lnEdit = view.findViewById<EditText>(R.id.fac_lastname)
        val customer = view.findViewById<TextView>(R.id.pfac_customer)
        val userField = view.findViewById<TextView>(R.id.fac_username)
        val streetAddressEdit = view.findViewById<EditText>(R.id.fac_streetaddress)
        pbar = view.findViewById(R.id.fac_progressbar)
        wv = view.findViewById(R.id.payment_fac_wv)
        facAmountDue = view.findViewById(R.id.fac_amount_due)
        facAmount = view.findViewById(R.id.fac_amount)
        facForm = view.findViewById(R.id.fac_form)

        customer.text = "Customer: ${this.firstName} ${this.lastName}"
        userField.text = this.username

        fnEdit.text = SpannableStringBuilder(this.firstName)
        lnEdit.text = SpannableStringBuilder(this.lastName)

        val spinnerItems = ArrayList<String>()
        val spinner = view.findViewById<Spinner>(R.id.fac_country)

        // Scripts must run in the HTML page that completePayment loads into this WebView.
        wv?.settings?.javaScriptEnabled = true
        wv?.setBackgroundColor(Color.WHITE)

        // The spinner opens on this entry, followed by every CountryCode name except "Undefined",
        // in enum order.
        spinnerItems.add("Trinidad and Tobago")
        for (cc in CountryCode.values()) {
            if (cc.getName() != "Undefined") {
                spinnerItems.add(cc.getName())
            }
        }

        val adapter = ArrayAdapter(
                requireContext(),
                R.layout.my_spinner, spinnerItems
        )
        spinner.adapter = adapter

        // Picks a random ad bitmap from BaseActivity.ads and reposts itself. While the list is
        // empty it retries every second; once an ad is shown it switches to ten seconds.
        handlerRunnable = object: Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val nextAd = random.nextInt(BaseActivity.ads.size)
                    adImage.setImageBitmap(BaseActivity.ads[nextAd])
                    adDelay[0] = 10_000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        // Starts the loop at once; it keeps running until onDestroyView removes the handler's
        // callbacks.
        adHandler.post(handlerRunnable!!)

        val ccField = view.findViewById<EditText>(R.id.fac_cardnumber)
        // Changed by the card number filter as the brand is recognised (3 for the 4/51-55
        // prefixes, 4 for 34/37). The click listener reads it for the CVV length and the expected
        // card length.
        var cvvLen = 3
        val cvvField = view.findViewById<EditText>(R.id.fac_cvv)
        val expiryField = view.findViewById<EditText>(R.id.fac_expiry)
        // Inserts spaces and styling while digits are typed. Only the current text length (dest)
        // picks the case, and the insert position is not consulted. Visa/MasterCard come out as
        // 4-4-4-4 and Amex as 4-6-5, with the second and, for Visa/MasterCard, fourth groups in
        // bold black.
        ccField.filters = arrayOf(object: InputFilter {
            override fun filter(
                    source: CharSequence?,
                    start: Int,
                    end: Int,
                    dest: Spanned?,
                    dstart: Int,
                    dend: Int
            ): CharSequence {
                // Only a single digit is accepted per call. Anything else is replaced by "", which
                // cancels pasted text and letters, while deletions still work because their source
                // is already empty.
                return if (source.toString().matches("\\d".toRegex())) {
                    val destString = dest.toString()
                    // Each pattern needs at least three characters ('4' + digit + one more), so no
                    // brand is detected until three digits exist; before that the else branch at
                    // the bottom passes the digit through.
                    if (destString.matches("^4[0-9].+".toRegex()) || destString.matches("^5[1-5][0-9].+".toRegex())) {
                        //visa or master card
                        cvvLen = 3
                        // 16 digits plus 3 spaces is 19 characters, the same length the click
                        // listener requires, so a further digit is dropped.
                        if (destString.length == 16+3) {
                            //cancel
                            return SpannableStringBuilder("")
                        }
                        // After four digits, for example "4111", a space is inserted before the
                        // new digit, giving "4111 1", and the second group starts in bold black.
                        return if (destString.length == 4) {
                            val forSpannableBuilder = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = forSpannableBuilder.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            forSpannableBuilder.append(" ").append(source)
                            forSpannableBuilder.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder
                        } else if (destString.length >= 6 && destString.length < 9) {
                            // Lengths 6 to 8 complete the bold second group, for example "4111 1"
                            // becoming "4111 11".
                            val ssb = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = ssb.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            ssb.append(source)
                            ssb.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb
                        } else if (destString.length == 9) {
                            // At "4111 1111" (length 9) the third group starts after a space,
                            // unstyled.
                            SpannableStringBuilder().append(" ").append(source)
                        } else if (destString.length >= 10 && destString.length < 14) {
                            // Lengths 10 to 13 fill the third group without styling.
                            SpannableStringBuilder().append(source)
                        } else if (destString.length == 14) {
                            // At length 14 ("4111 1111 1111") a space opens the fourth group, in
                            // bold black again.
                            val forSpannableBuilder = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = forSpannableBuilder.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            forSpannableBuilder.append(" ").append(source)
                            forSpannableBuilder.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder
                        } else if (destString.length >= 15 && destString.length < 19) {
                            // Lengths 15 to 18 fill the fourth group; the digit at length 18 makes
                            // the final 19 characters.
                            val ssb = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = ssb.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            ssb.append(source)
                            ssb.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb
                        } else {
                            // Reached at length 3 or at a length left by deleting, for example 5,
                            // where the digit is added unformatted.
                            SpannableStringBuilder().append(source)
                        }
                    } else if (destString.matches("^3[47].+".toRegex())) {
                        //amex
                        cvvLen = 4
                        // 15 digits plus 2 spaces is 17 characters, the Amex length the click
                        // listener checks (15+2).
                        if (destString.length == 16 + 1) {
                            //cancel
                            return SpannableStringBuilder("")
                        }
                        // "3782" followed by a digit becomes "3782 8", which starts the six-digit
                        // bold group.
                        return if (destString.length == 4) {
                            val forSpannableBuilder = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = forSpannableBuilder.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            forSpannableBuilder.append(" ").append(source)
                            forSpannableBuilder.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    forSpannableBuilder.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            forSpannableBuilder
                        } else if (destString.length >= 6 && destString.length < 11) {
                            // Lengths 6 to 10 carry the six-digit second group, for example "3782
                            // 822463".
                            val ssb = SpannableStringBuilder()
                            val fcsBlack = ForegroundColorSpan(Color.BLACK)
                            val sBuilderStart = ssb.length
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            ssb.append(source)
                            ssb.setSpan(
                                    boldSpan,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb.setSpan(
                                    fcsBlack,
                                    sBuilderStart,
                                    ssb.length,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            ssb
                        } else if (destString.length == 11) {
                            // At length 11 a space starts the final five-digit group.
                            SpannableStringBuilder().append(" ").append(source)
                        } else if (destString.length >= 12 && destString.length < 17) {
                            // Lengths 12 to 16 fill the last group; 16 plus one digit reaches the
                            // 17-character cap above.
                            SpannableStringBuilder().append(source)
                        } else {
                            SpannableStringBuilder().append(source)
                        }
                    } else {
                        // No recognised brand: the digit is accepted as is, cvvLen is left
                        // unchanged and no spaces are added.
                        SpannableStringBuilder(source)
                    }
                } else {
                    //cancel
                    SpannableStringBuilder("")
                }
            }
        })

        // Builds MM/YY: digits only, with "/" inserted before the third digit, and nothing is
        // accepted after five characters.
        expiryField.filters = arrayOf(object: InputFilter {
            override fun filter(
                    source: CharSequence?,
                    start: Int,
                    end: Int,
                    dest: Spanned?,
                    dstart: Int,
                    dend: Int
            ): CharSequence {
                return if (source.toString().matches("\\d".toRegex())) {
                    // "08" plus '2' becomes "08/2", a jump from length 2 to 4.
                    if (dest.toString().length == 2) {
                        SpannableStringBuilder().append("/").append(source)
                    } else if (dest.toString().length < 5) {
                        // Covers lengths 0, 1, 3 and 4; length 3 occurs only after a deletion.
                        SpannableStringBuilder(source)
                    } else {
                        //cancel
                        SpannableStringBuilder("")
                    }
                } else {
                    //cancel
                    SpannableStringBuilder("")
                }
            }
        })

        val makePaymentButton = view.findViewById<Button>(R.id.fac_makepayment)
        makePaymentButton.setOnClickListener {
            // Closes the soft keyboard so the alerts below are not hidden behind it.
            hideKeyboard(this)
            // Every check runs, even after one fails, so several alerts can appear from one tap.
            // Payment proceeds only if doContinue and cardNumberValid both end true.
            var doContinue = true
            // One or more ASCII letters or spaces; names with accents, hyphens or apostrophes are
            // rejected.
            val nameMatch = "^[a-zA-Z ]+$".toRegex()
            if (!fnEdit.text.toString().matches(nameMatch) || !lnEdit.text.toString().matches(nameMatch)) {
                utils.myAlert(requireActivity(), "Validation error", "Invalid name", R.drawable.notif_icon)
                doContinue = false
            }

            // Equal first and last names are treated as invalid as well, with the same message.
            if (fnEdit.text.toString() == lnEdit.text.toString()) {
                utils.myAlert(requireActivity(), "Validation error", "Invalid name", R.drawable.notif_icon)
                doContinue = false
            }

            // Turns the spinner's display name back into its numeric ISO code by scanning the enum
            // for the first equal name.
            for (cc in CountryCode.values()) {
                if (cc.getName() == spinner.selectedItem.toString()) {
                    countryCode = cc.numeric
                    break
                }
            }

            // The amount gate uses its own flag, because the empty-input and non-positive branches
            // raise an alert without touching doContinue.
            var amountTrueFlag = false
            if (facAmount?.text?.length == 0 || facAmount!!.text.isBlank()) {
                utils.myAlert(requireActivity(), "Validation error", "Amount cannot be empty", R.drawable.notif_icon)
            } else {
                if (facAmount!!.text.toString().contains(".")) {
                    // Takes the text after the first dot: "12.50" passes, while "12.5", "12." and
                    // "12.345" fail.
                    if (!facAmount!!.text.toString().split(".")[1].matches("\\d{2}".toRegex())) {
                        utils.myAlert(requireActivity(), "Validation error", "Please use 2 decimals in payment amount",  R.drawable.notif_icon)
                        doContinue = false
                    }
                }
                // Text that does not parse counts as 0.0, so "abc" gets this alert too.
                if ((facAmount!!.text.toString().toDoubleOrNull() ?: 0.0) <= 0) {
                    utils.myAlert(requireActivity(),  "Validation error", "Amount must be greater than $0.00", R.drawable.notif_icon)
                } else {
                    amountTrueFlag = true
                }
            }

            if (!amountTrueFlag) {
                doContinue = false
            }

            // The whole text must match: month 01 to 12 and a two-digit year from 20 to 99, read
            // below as 2020 to 2099.
            if (expiryField.text.toString().matches("^([0][1-9]|[1][012])/([2-9][0-9])".toRegex())) {
                val split = expiryField.text.toString().split("/")
                // "08/23" gives month 8 and year 2023.
                val year = split[1].toInt()+2000
                val month = split[0].toInt()
                val calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, hence the +1. In March 2025, "02/25" counts as
                // expired while "03/25" passes, since the card is valid through its stated month.
                if (year < calendar.get(Calendar.YEAR)) {
                    doContinue = false
                    utils.myAlert(requireActivity(), "Validation error", "Card expired", R.drawable.notif_icon)
                } else if (year == calendar.get(Calendar.YEAR) && month < calendar.get(Calendar.MONTH)+1) {
                    doContinue = false
                    utils.myAlert(requireActivity(), "Validation error", "Card expired", R.drawable.notif_icon)
                }

                // cvvLen comes from the card filter (3 or 4). This check is reached only when the
                // expiry format matched.
                if (cvvField.text.toString().length != cvvLen) {
                    utils.myAlert(requireActivity(), "Validation error", "Check your entered cvv code", R.drawable.notif_icon)
                    doContinue = false
                }
            } else {
                doContinue = false
                utils.myAlert(
                        requireActivity(),
                        "Validation error",
                        "Invalid expiry date format, please use MM/YY ex: 08/23",
                        R.drawable.notif_icon
                )
            }

            // isBlank already includes the empty case.
            if (streetAddressEdit.text.toString().isBlank() || streetAddressEdit.text.toString().isEmpty()) {
                utils.myAlert(requireActivity(), "Validation error", "Street address cannot be empty", R.drawable.notif_icon)
                doContinue = false;
            }

            // Lengths include the spaces inserted by the filter: 19 when cvvLen is 3 and 17 when
            // it is 4. An unrecognised prefix keeps the last cvvLen, so its number must still
            // reach 19 characters.
            var cardNumberValid = false
            if (ccField.text.isEmpty() || ccField.text.isBlank()) {
                utils.myAlert(requireActivity(), "Validation error", "Card number cannot be empty", R.drawable.notif_icon)
            } else if (cvvLen == 3 && ccField.text.length != 16+3) {
                utils.myAlert(requireActivity(), "Validation error", "Please check entered credit card number", R.drawable.notif_icon)
            } else if (cvvLen == 4 && ccField.text.length != 15+2) {
                utils.myAlert(requireActivity(), "Validation error", "Please check entered credit card number", R.drawable.notif_icon)
            } else {
                cardNumberValid = true
            }

            // Nothing is sent until the user confirms. The eight strings passed to completePayment
            // are read by position, so their order must match its vargs indexes.
            if (doContinue && cardNumberValid) {
                val message = "Kindly confirm your payment of $${facAmount?.text} for acount $username"
                AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Finish?")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        completePayment(
                                cvvField.text.toString(),
                                expiryField.text.toString(),
                                ccField.text.toString(),
                                facAmount?.text.toString(),
                                fnEdit.text.toString(),
                                lnEdit.text.toString(),
                                streetAddressEdit.text.toString(),
                                countryCode.toString()
                        )
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss()  }
                    .setIcon(R.drawable.notif_icon)
                    .show()
            }
        }

        return view
    }

    /**
     * Stops the ad loop; with a null token every callback and message on the shared adHandler is
     * removed, including ones posted by other instances.
     */
    override fun onDestroyView() {
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Expects, in order: cvv, expiry "MM/YY", spaced card number, amount, first name, last name,
     * street address and numeric country code. The request runs on myExecutor and the reply is
     * handled on the main thread. The outer try only covers showing the progress bar and
     * submitting the task, not the work done inside it.
     */
    private fun completePayment(vararg vargs: String) {
        try {
            // The progress bar is hidden again only by the null-result branch below; the other
            // outcomes navigate away or replace the form with the WebView.
            pbar!!.visibility = View.VISIBLE
            myExecutor.execute {
                // Without stored credentials the task ends here and posts nothing, so the progress
                // bar stays visible.
                if (username == null || token == null) {
                    return@execute
                }

                // Declared var because the "ok" and "error" branches reuse it for the bundle
                // payloads.
                var on = om.createObjectNode()
                on.put("id", "sale3DS2")
                on.put("token", token)
                on.put("username", username)
                on.put("cvv", vargs[0])
                // "08/27" is sent as "0827", and the card number goes without the spaces the
                // filter inserted.
                on.put("expiry", vargs[1].replace("/", ""))
                on.put("cardNumber", vargs[2].replace(" ", ""))
                // Already checked as a positive number by the click listener before this runs.
                on.put("ammount", vargs[3].toDouble())
                on.put("firstName", vargs[4])
                on.put("lastName", vargs[5])
                on.put("streetAddress", vargs[6])
                on.put("country", vargs[7])

                // Runs on the executor thread; its JsonNode reply is then read by key on the main
                // thread.
                val resp = utils.doPost(on, "ampliaSS2")

                // Views and navigation are touched only on the main thread, hence the post back
                // through myHandler.
                myHandler.post {
                    // If the fragment's view was destroyed while the request ran, the reply is
                    // dropped.
                    if (view == null) return@post
                    val result = resp["result"]
                    if (result != null) {
                        // Compared in lower case with Locale.ROOT, so "OK" and "ok" behave the
                        // same. Other result strings match no branch and leave the screen as it
                        // is.
                        when (result.asText().lowercase(Locale.ROOT)) {
                            "loggedoff" -> {
                                Log.e(logTag, "logged off")
                                Navigation.findNavController(requireView()).navigate(R.id.action_MakePaymentFAC_to_MainScreen)
                            }
                            "ok" -> {
                                // Stored on the fragment so onPageFinished can put it in the
                                // success bundle later.
                                orderId = resp["orderId"].asText()
                                wv?.webViewClient = object : WebViewClient() {
                                    override fun shouldInterceptRequest(
                                            view: WebView?,
                                            request: WebResourceRequest?
                                    ): WebResourceResponse? {
                                        return super.shouldInterceptRequest(view, request)
                                    }

                                    // Returning true stops the WebView from loading any navigation
                                    // passed to this callback.
                                    override fun shouldOverrideUrlLoading(
                                            view: WebView?,
                                            request: WebResourceRequest?
                                    ): Boolean {
                                        return true
                                    }

                                    override fun onFormResubmission(
                                            view: WebView?,
                                            dontResend: Message?,
                                            resend: Message?
                                    ) {
                                        super.onFormResubmission(view, dontResend, resend)
                                    }

                                    // Only a finished load of one of the two compared receiveInfo
                                    // addresses moves on, carrying the order id as JSON in
                                    // "paymentParams".
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        super.onPageFinished(view, url)
                                        if (url == "https://test-gateway.example:8443/3DS2/receiveInfo" ||
                                                url == "https://account-api.example/3DS2/receiveInfo"
                                        ) {
                                            val bundle = Bundle()
                                            // Reassigns the outer var, after the request body
                                            // built from it has already been sent.
                                            on = om.createObjectNode()
                                            on.put("orderId", orderId)
                                            bundle.putString("paymentParams", on.toString())
                                            try {
                                                Navigation.findNavController(requireView()).navigate(R.id.action_MakePaymentFAC_to_MakePaymentFACSuccess, bundle)
                                            } catch (e: Exception) {
                                                Log.e(logTag, "", e)
                                            }
                                        }
                                    }
                                }
                                // The reply's "html" field is shown directly as the page, which is
                                // why JavaScript was enabled in onCreateView.
                                wv?.loadData(
                                        resp["html"].asText(),
                                        "text/html; charset=utf-8",
                                        "UTF-8"
                                )
                                wv?.visibility = View.VISIBLE
                                // The form is hidden, so the page takes over the screen while it
                                // runs.
                                facForm?.visibility = View.GONE
                            }
                            "error" -> {
                                // Any "error" reply goes to the fail screen with the fixed error
                                // "connectionTimeout" in "paymentParams".
                                val bundle = Bundle()
                                on = om.createObjectNode()
                                on.put("error", "connectionTimeout")
                                bundle.putString("paymentParams", om.writeValueAsString(on))
                                try {
                                    Navigation.findNavController(requireView()).navigate(R.id.action_MakePaymentFAC_to_MakePaymentFACFail, bundle)
                                } catch (e: Exception) {
                                    Log.e(logTag, "", e)
                                }
                            }
                        }
                    } else {
                        // A reply without "result" only hides the progress bar; the form stays
                        // visible for another attempt.
                        pbar!!.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures while showing the progress bar or submitting the task, for example
            // when pbar is still null.
            Log.e(logTag, "", e)
        }
    }

    /**
     * Fetches the outstanding balance and shows it. The accountNumber field is filled with the
     * username. Failures are logged and leave the amount fields empty.
     */
    private fun getOustanding() {
        try {
            myExecutor.execute {
                // Starts as an empty object, so missing credentials or a failed post result in no
                // "result" key and no screen change.
                var resp: JsonNode = om.createObjectNode()
                try {
                    if (username != null && token != null) {
                        val on = om.createObjectNode()
                        on.put("username", username)
                        on.put("token", token)
                        on.put("accountNumber", username)
                        resp = utils.doPost(on, "getOustanding")
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
                // Runs on the main thread; any exception here, such as a missing "amount" node, is
                // logged and ignored.
                myHandler.post {
                    try {
                        if (resp["result"] != null) {
                            val resultString = resp["result"].asText().lowercase(Locale.ROOT)

                            // A "loggedoff" reply sends the user back to the main screen.
                            if (resultString == "loggedoff") {
                                Log.e(logTag, "logged off")
                                Navigation.findNavController(requireView()).navigate(R.id.action_MakePaymentFAC_to_MainScreen)
                            } else if (resultString == "ok") {
                                if (resp["ous"] != null &&
                                    resp["ous"].isArray &&
                                    resp["ous"].size() > 0
                                ) {
                                    // Only the first entry of the "ous" array is used, for both
                                    // the pre-fill and the label.
                                    amount = resp["ous"][0]["amount"].asDouble()
                                    if (amount > 0) {
                                        // Pre-filled only when the balance is positive.
                                        // Locale.ROOT keeps a dot separator with two decimals, for
                                        // example 125.5 becoming "125.50", which passes the
                                        // two-decimal check.
                                        facAmount?.text = SpannableStringBuilder(String.format(Locale.ROOT, "%.2f", amount))
                                    }
                                    // Shows the server's own text for the amount, not the
                                    // formatted double.
                                    facAmountDue?.text = "Amount due: $ ${resp["ous"][0]["amount"].asText()}"
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(logTag, "", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }

    /**
     * Does nothing if the fragment has no view or no activity, and any exception is logged instead
     * of thrown.
     */
    fun hideKeyboard(fragment: Fragment) {
        try {
            fragment.view?.let { v ->
                fragment.activity?.let {
                    hideKeyboard(
                            it,
                            v
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "error ignored", e)
        }
    }

    /**
     * Falls back to a new, unattached View when the activity has no focused view.
     */
    fun hideKeyboard(activity: Activity) {
        hideKeyboard(activity, activity.currentFocus ?: View(activity))
    }

    /**
     * Uses the given view's window token to ask the input method manager to close the keyboard.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
