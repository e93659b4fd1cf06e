/*
 * Shows a list of upcoming events and, on request, the images of one event. On view creation, a
 * Volley POST fetches the list; the reply is parsed into hashMap, checked with
 * check_HashMapDigest, then drawn as rows of name, date range and a "View Details" button. A
 * button press posts that event's id to a second endpoint. Its reply overwrites hashMap and is
 * read by Handle_Get_Event_Images, which shows one image at a time in a WebView with previous and
 * next buttons. Both requests are tagged with this fragment and cancelled in onDestroyView.
 */
package com.example.dbppa

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

class Fragment_Forth_Coming_Events : Fragment() {

    /**
     * Root view kept from onCreateView; later methods reach it through safe calls, so their
     * lookups do nothing while it is null.
     */
    private var view: View? = null

    /**
     * Parsed form of the latest server reply, from either endpoint; each reply replaces the
     * previous one, so Handle_Get_Event_Images reads the images reply, not the list.
     */
    var hashMap:HashMap<String,String>? = null
    /**
     * Result of check_HashMapDigest for the latest reply; only the value "Incorrect Hash" is acted
     * on.
     */
    var HashMapDigestCheck: String = ""

    /**
     * WebView that displays event images; set in onViewCreated, and the `!!` uses in fetch_image
     * and the back button depend on that having happened first.
     */
    private var WV: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_forth_coming_events, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Navigation buttons and the progress bar stay hidden until an event's images are opened.
        WV = view.findViewById(R.id.posters);

        view.findViewById<Button>(R.id.next_button).visibility = View.GONE
        view.findViewById<Button>(R.id.prev_button).visibility = View.GONE
        view.findViewById<Button>(R.id.show_upcoming_events).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        val Query = "https://alumni-portal.example/ALUMNI/Android/Forth_Coming_Events/GetList.php"

        // The shared queue lives on the host activity, so this fragment must be hosted by
        // Activity_Main or the cast throws.
        val requestQueue = (requireActivity() as Activity_Main).requestQueue

        // The list request sends an empty form body, unlike the images request, which adds
        // EventId, KeyOrder and Digest.
        val params = HashMap<String, String>()

        val stringRequest = object : StringRequest(
            Method.POST, Query,
            Response.Listener<String> { response ->

                hashMap = coreFunctions.convert_JsonToHashMap(response)

                // The digest is checked before any key is trusted; a mismatch shows the check
                // result and stops there.
                HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)

                if( HashMapDigestCheck == "Incorrect Hash" ) {
                    messageFunctions.showMessagePopup(
                        requireContext(), HashMapDigestCheck
                    )
                }
                else {
                    // Three outcomes: "Yes" shows the server's message, "No" builds the list, and
                    // any other value, including a missing key, shows a generic popup.
                    if (hashMap!!["ErrorState"] == "Yes") {
                        messageFunctions.showMessagePopup(
                            requireContext(),
                            hashMap!!["YesErrorMessage"].toString()
                        )
                    }
                    else if (hashMap!!["ErrorState"] == "No") {
                        System.out.println("calling Handle_Response_GetList")

                        Handle_Response_GetList()
                    }
                    else {
                        messageFunctions.showMessagePopup(
                            requireContext(), "Something NOT Okay"
                        )
                    }
                }
            },
            Response.ErrorListener { error -> messageFunctions.showMessagePopup(requireContext(), error.toString()) }
        )
        {
            // Supplies the POST form fields that Volley encodes into the request body.
            override fun getParams(): MutableMap<String, String> {
                return params
            }
        }

        // execute the StringRequest above
        stringRequest.tag = this
        // The tag set just above lets onDestroyView cancel this request by fragment.
        requestQueue.add(stringRequest)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the view is gone is dropped.
        (requireActivity() as Activity_Main).requestQueue.cancelAll(this)
    }

    /**
     * Builds the event list from hashMap; called only after ErrorState was "No", so the control
     * keys are still present on entry.
     */
    private fun Handle_Response_GetList() {

        view?.findViewById<Button>(R.id.show_upcoming_events)?.setVisibility(View.GONE)

        // A sentinel message from the server means there is nothing to list; a popup is shown and
        // no views are added.
        if( hashMap?.get("NoErrorMessage") == "No Events Found" ) {
            messageFunctions.showMessagePopup(requireContext(), "No Event Found")
        }
        else {

            // The control keys are removed so that the loop below treats every remaining key as an
            // event id.
            hashMap?.remove("ErrorState")
            hashMap?.remove("NoErrorMessage")
            hashMap?.remove("KeyOrder")
            hashMap?.remove("Digest")

            // A 100 px spacer leads the list, and another follows each event, so events are
            // separated by 100 px.
            var spaceView = View(requireContext())
            spaceView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
            view?.findViewById<LinearLayout>(R.id.events_list)?.addView(spaceView)

            // each remaining entry maps an event id to "EventName----StartDate----EndDate"

            hashMap?.forEach { (key, value) ->
                val eventdetails = value.split("----")
                // Each value must split into at least three parts: for example
                // "Name----yyyy-MM-dd----yyyy-MM-dd" gives name, start and end. Fewer parts make
                // the indexing below throw.
                val eventId = key
                val eventName = eventdetails[0]
                var startDate = eventdetails[1]
                var endDate = eventdetails[2]

                val textView_eventName = TextView(requireContext())
                textView_eventName.text = eventName
                textView_eventName.textSize = 18f
                textView_eventName.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textView_eventName.setPadding(50, 16, 50, 16)
                textView_eventName.setTextColor(Color.BLACK)
                view?.findViewById<LinearLayout>(R.id.events_list)?.addView(textView_eventName);

                val textView_duration = TextView(requireContext())

                // Convert startDate from 'yyyy-MM-dd' to 'dd-MMM-yyyy'
                val startFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // The parse throws if the text is not in yyyy-MM-dd form; the default locale
                // decides the month names in the output.
                val startDateObj = startFormat.parse(startDate)
                val startFormatter = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
                // startDate is reassigned here, so the click handler below captures the formatted
                // text, and the detail view shows the same form as the list.
                startDate = startFormatter.format(startDateObj!!)

                // Convert endDate from 'yyyy-MM-dd' to 'dd-MMM-yyyy'
                val endFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val endDateObj = endFormat.parse(endDate)
                val endFormatter = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
                endDate = endFormatter.format(endDateObj!!)

                // Each event adds, in order, a name line, this duration line, a button and a
                // spacer.
                val line = "From $startDate to $endDate"

                textView_duration.text = line
                textView_duration.textSize = 18f
                textView_duration.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textView_duration.setPadding(16, 16, 16, 16)
                textView_duration.setTextColor(Color.BLACK)
                view?.findViewById<LinearLayout>(R.id.events_list)?.addView(textView_duration);

                val button_ViewDetails = Button(requireContext())
                button_ViewDetails.text = "View Details"
                button_ViewDetails.textSize = 18f

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                button_ViewDetails.layoutParams = layoutParams

                // Create a GradientDrawable to set the background
                val gradientDrawable = GradientDrawable()
                gradientDrawable.shape = GradientDrawable.RECTANGLE
                gradientDrawable.cornerRadius = 50f
                // Light-blue rounded rectangle with a 4 px white border, used as the button
                // background.
                gradientDrawable.setColor(Color.parseColor("#88eeff"))
                gradientDrawable.setStroke(4, Color.WHITE) // Stroke width and color

                button_ViewDetails.background = gradientDrawable

                // Set padding
                button_ViewDetails.setPadding(20, 10, 20, 10)

                button_ViewDetails.textAlignment = View.TEXT_ALIGNMENT_CENTER
                // This padding replaces the one set above, so the button ends with 16 px on each
                // side.
                button_ViewDetails.setPadding(16, 16, 16, 16)
                button_ViewDetails.setTextColor(Color.BLACK)

                // Each button's lambda captures its own event's id, name and formatted dates, so
                // rows do not share values.
                button_ViewDetails.setOnClickListener {
                    display_event_images(eventId, eventName, startDate, endDate)
                }
                view?.findViewById<LinearLayout>(R.id.events_list)?.addView(button_ViewDetails);

                spaceView = View(requireContext())
                spaceView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
                view?.findViewById<LinearLayout>(R.id.events_list)?.addView(spaceView)

            }
        }
    }

    /**
     * Requests the image list for one event; the view switches only when the reply succeeds, so a
     * failure leaves the list showing.
     */
    fun display_event_images(eventId:String, eventName: String, startDate: String, endDate: String) {

        val Query = "https://alumni-portal.example/ALUMNI/Android/Forth_Coming_Events/GetEventImages.php"

        val requestQueue = (requireActivity() as Activity_Main).requestQueue

        val params = HashMap<String, String>()

        params.put("EventId",eventId)
        // KeyOrder is added before the digest is computed, so the digest covers a map holding both
        // EventId and KeyOrder; Digest itself is added afterwards.
        params.put("KeyOrder","EventId")

        val Digest = coreFunctions.GetDigestOfHashMap(params)

        params.put("Digest",Digest)

        val stringRequest = object : StringRequest(
            Method.POST, Query,
            Response.Listener<String> { response ->

                hashMap = coreFunctions.convert_JsonToHashMap(response)

                // This reply replaces the list data in hashMap; the list rows are already built,
                // so they are unaffected.
                HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)

                if( HashMapDigestCheck == "Incorrect Hash" ) {
                    messageFunctions.showMessagePopup(
                        requireContext(), HashMapDigestCheck
                    )
                }
                else {
                    if (hashMap!!["ErrorState"] == "Yes") {
                        messageFunctions.showMessagePopup(
                            requireContext(),
                            hashMap!!["YesErrorMessage"].toString()
                        )
                    }
                    else if (hashMap!!["ErrorState"] == "No") {
                        // Switch to the single-event view only for a good reply, so a failure
                        // leaves the list in place.
                        view?.findViewById<LinearLayout>(R.id.events_list)?.visibility = View.GONE
                        view?.findViewById<LinearLayout>(R.id.one_event)?.visibility = View.VISIBLE
                        // Reads the images reply now held in hashMap.
                        Handle_Get_Event_Images(eventId, eventName, startDate, endDate)
                    }
                    else {
                        messageFunctions.showMessagePopup(
                            requireContext(), "Something NOT Okay"
                        )
                    }
                }
            },
            Response.ErrorListener { error -> messageFunctions.showMessagePopup(requireContext(), error.toString()) }
        )
        {
            override fun getParams(): MutableMap<String, String> {
                return params
            }
        }

        // execute the StringRequest above
        stringRequest.tag = this
        requestQueue.add(stringRequest)

    }

    /**
     * Fills the single-event header, wires the back button and pages through the event's image
     * file names.
     */
    fun Handle_Get_Event_Images(eventId: String, eventName: String, startDate: String, endDate: String) {

        val prev_button = view?.findViewById<Button>(R.id.prev_button)
        val next_button = view?.findViewById<Button>(R.id.next_button)
        val disp_events_button = view?.findViewById<Button>(R.id.show_upcoming_events)
        val dispImage: ImageView? = view?.findViewById(R.id.event_image)

        view?.findViewById<TextView>(R.id.event_name)?.setText(eventName)
        view?.findViewById<TextView>(R.id.event_duration)?.setText("From $startDate to $endDate")

        // All controls start hidden; fetch_image or the no-images branch shows them again.
        prev_button?.visibility = View.GONE
        next_button?.visibility = View.GONE
        disp_events_button?.visibility = View.GONE
        dispImage?.visibility = ImageView.GONE

        // The back button blanks the WebView so a stale image is not shown on the next open, then
        // restores the list and hides the image controls.
        disp_events_button?.setOnClickListener {
            WV!!.loadUrl("about:blank");
            WV!!.visibility = WebView.GONE
            view?.findViewById<LinearLayout>(R.id.events_list)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.one_event)?.visibility = View.GONE
            disp_events_button.visibility = View.GONE
            dispImage?.visibility = ImageView.GONE
            prev_button?.visibility = View.GONE
            next_button?.visibility = View.GONE
        }

        // "NoErrorMessage" == "No Images Found" means the event has no images,
        // otherwise "FileNames" holds the file names separated by "---"

        if( hashMap?.get("NoErrorMessage") == "No Images Found" ) {
            // With no images, only the back button is offered.
            dispImage?.visibility = ImageView.GONE
            disp_events_button?.visibility = View.VISIBLE
        }
        else {

            // For example, "a.jpg---b.jpg---c.jpg" gives three names, so fileCount is 3 and valid
            // indexes are 0 to 2.
            val fileNamesArray: List<String>? = hashMap?.get("FileNames")?.split("---")
            val fileCount: Int? = fileNamesArray?.size
            // presentCnt is captured by both click handlers, so they share one index, the image
            // being shown.
            var presentCnt: Int = 0

            prev_button?.setOnClickListener {
                // The index stops at 0; pressing previous on the first image reloads that same
                // image.
                if ( presentCnt > 0 ) presentCnt--
                fetch_image(prev_button, next_button, disp_events_button, dispImage, fileNamesArray, presentCnt, fileCount)
            }
            next_button?.setOnClickListener {
                if ( fileCount != null) {
                    // The index stops at fileCount - 1; with 3 files, next at index 2 stays at 2.
                    // With a null count, nothing happens.
                    if ( presentCnt < (fileCount - 1) ) presentCnt++
                    fetch_image(prev_button, next_button, disp_events_button, dispImage, fileNamesArray, presentCnt, fileCount)
                }
            }

            // The first image (index 0) is shown as soon as the reply is handled.
            fetch_image(prev_button, next_button, disp_events_button, dispImage, fileNamesArray, presentCnt, fileCount)
        }
    }

    /**
     * Loads the image at presentCnt into the WebView and resets the controls. presentCnt is passed
     * by value, so the caller's copy stays the source of the index.
     */
    private fun fetch_image(
        prev_button: Button?,
        next_button: Button?,
        disp_events_button: Button?,
        dispImage: ImageView?,
        fileNamesArray: List<String>?,
        presentCnt: Int,
        fileCount: Int?
    ) {

        prev_button?.visibility = View.GONE
        next_button?.visibility = View.GONE
        disp_events_button?.visibility = View.GONE
        dispImage?.visibility = ImageView.GONE
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // The file name at the current index is appended to the documents path to form the image
        // address.
        val imageUrl = "https://alumni-portal.example/ALUMNI/Documents/Forth_Coming_Events/${fileNamesArray?.get(presentCnt)}"

        // Enable JavaScript and zoom for the WebView
        val webSettings: WebSettings = WV!!.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setDisplayZoomControls(true)
        // Every navigation is loaded inside this WebView; returning true after loadUrl stops the
        // default handling of the same URL.
        WV!!.setWebViewClient(object: WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view?.loadUrl(request?.url.toString());
                return true;
            }
        });

        // Load the image URL
        WV!!.loadUrl( imageUrl )

        WV!!.visibility = WebView.VISIBLE

        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        prev_button?.visibility = View.VISIBLE
        prev_button?.alpha = 1f
        prev_button?.isClickable = true
        next_button?.visibility = View.VISIBLE
        next_button?.alpha = 1f
        next_button?.isClickable = true
        // The previous button is dimmed to 0.3 alpha and made unclickable at index 0; for example,
        // presentCnt 0 dims it.
        if ( presentCnt > 0 ) {
            prev_button?.alpha = 1f
            prev_button?.isClickable = true
        }
        else {
            prev_button?.alpha = 0.3f
            prev_button?.isClickable = false
        }
        if ( fileCount != null) {
            // With fileCount 3, index 2 dims next; with a null count, next keeps the full alpha
            // set above.
            if (presentCnt < (fileCount - 1)) {
                next_button?.alpha = 1f
                next_button?.isClickable = true
            }
            else {
                next_button?.alpha = 0.3f
                next_button?.isClickable = false
            }
        }
        // The back button and image view are shown again once the load has started.
        disp_events_button?.visibility = View.VISIBLE
        dispImage?.visibility = ImageView.VISIBLE
    }

}
