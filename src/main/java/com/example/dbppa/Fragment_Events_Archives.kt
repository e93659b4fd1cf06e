/*
 * Shows an archive of past events and lets the user page through each event's images.
 * onViewCreated POSTs to a list endpoint, and the Volley callback checks the reply's digest and
 * ErrorState before Handle_Response_GetList adds a name, a date range and a View Details button
 * per event to events_list. Pressing a button calls display_event_images, which POSTs the event id
 * with KeyOrder and Digest; a good reply swaps to the one_event panel, where
 * Handle_Get_Event_Images shows the returned files one at a time in a WebView. Both replies are
 * stored in the shared hashMap field, so the image reply replaces the list reply. Requests are
 * tagged with the fragment so onDestroyView can cancel them.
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
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

class Fragment_Events_Archives : Fragment() {

  /**
   * Root inflated in onCreateView; every later widget lookup in this class goes through it.
   */
  private var view: View? = null
  /**
   * The posters WebView, set in onViewCreated; the image pager and the back button dereference it
   * with !!, so they rely on onViewCreated having run first.
   */
  private var WV: WebView? = null
  /**
   * Last parsed reply, overwritten by each response; Handle_Response_GetList removes its status
   * keys before iterating it.
   */
  var hashMap: HashMap<String, String>? = null
  /**
   * Result of the last digest check; it is only ever compared with "Incorrect Hash".
   */
  var HashMapDigestCheck = ""

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    view = inflater.inflate(R.layout.fragment_events_archives, container, false)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    WV = view.findViewById<WebView>(R.id.posters)
    // Pager controls and the progress bar stay hidden until an event is opened.
    view.findViewById<Button>(R.id.next_button).setVisibility(View.GONE)
    view.findViewById<Button>(R.id.prev_button).setVisibility(View.GONE)
    view.findViewById<Button>(R.id.show_upcoming_events).setVisibility(View.GONE)
    view.findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)

    val Query = "https://school.example/ALUMNI/Android/Events_Archive/GetList.php"
    // Uses the host activity's shared queue, so the fragment must be hosted by Activity_Main or
    // the cast throws.
    val requestQueue = (requireActivity() as Activity_Main).requestQueue

    // The list request sends an empty form, with no KeyOrder or Digest, unlike
    // display_event_images.
    val params: HashMap<String, String> = HashMap<String, String>()

    val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Query,
      Response.Listener<String> { response ->
        hashMap = coreFunctions.convert_JsonToHashMap(response)
        // The !! assumes the parsed map is never null.
        HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)
        // A failed digest ends handling with a popup. Otherwise ErrorState "Yes" shows the
        // server's message, "No" builds the list, and any other value, including a missing key,
        // shows a generic popup.
        if (HashMapDigestCheck == "Incorrect Hash") {
          messageFunctions.showMessagePopup(requireContext(), HashMapDigestCheck)
        } else {
          if (hashMap!!.get("ErrorState") == "Yes") {
            messageFunctions.showMessagePopup(requireContext(), hashMap!!.get("YesErrorMessage").toString())
          } else if (hashMap!!.get("ErrorState") == "No") {
            Handle_Response_GetList()
          } else {
            messageFunctions.showMessagePopup(requireContext(), "Something NOT Okay")
          }
        }
      },
      Response.ErrorListener { error ->
        messageFunctions.showMessagePopup(requireContext(), error.toString())
      }
    ) {
      // Supplies the form body Volley sends with the POST.
      override fun getParams(): MutableMap<String, String> {
        return params
      }
    }
    // Tagging with the fragment lets onDestroyView cancel every request this fragment queued.
    stringRequest.tag = this
    requestQueue.add(stringRequest)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // A reply that comes after the view is gone is dropped.
    (requireActivity() as Activity_Main).requestQueue.cancelAll(this)
  }

  private fun Handle_Response_GetList() {
    view?.findViewById<Button>(R.id.show_upcoming_events)?.setVisibility(View.GONE)

    // Server marker for an empty archive; nothing is added to the list in that case.
    if (hashMap?.get("NoErrorMessage") == "No Events Found") {
      messageFunctions.showMessagePopup(requireContext(), "No Event Found")
      return
    }

    // Remove the status and digest keys so that only events remain
    hashMap?.remove("ErrorState")
    hashMap?.remove("NoErrorMessage")
    hashMap?.remove("KeyOrder")
    hashMap?.remove("Digest")

    // A 100-pixel spacer goes before the first event and after each one. The value is raw pixels,
    // not dp.
    var spaceView = View(requireContext())
    var pixels = 100
    var parms = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels)
    spaceView.layoutParams = parms
    val events_list = view?.findViewById<LinearLayout>(R.id.events_list)
    events_list?.addView(spaceView)

    // Each remaining entry maps an event id to "name----start----end". Rows follow HashMap
    // iteration order, which need not match the server's order.
    hashMap?.forEach{
      val eventId = it.key
      // A value with fewer than three parts makes the indexing below throw.
      val eventdetails = it.value.split("----")
      val eventName = eventdetails[0]
      var startdate = eventdetails[1]
      var enddate = eventdetails[2]

      var textView_eventName = TextView(requireContext())
      textView_eventName.text = eventName
      textView_eventName.textSize = 18f
      textView_eventName.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
      textView_eventName.setPadding(50, 16, 50, 16)
      textView_eventName.setTextColor(Color.BLACK)
      view?.findViewById<LinearLayout>(R.id.events_list)?.addView(textView_eventName)

      var textView_duration = TextView(requireContext())
      // Turns year-month-day text into day, short month name and year, with the month name in the
      // device locale. parse throws on text that does not match, and the formats are rebuilt for
      // each event.
      val date_output_format = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
      val date_input_format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
      val sd = date_input_format.parse(startdate)
      startdate = date_output_format.format(sd!!)
      val ed = date_input_format.parse(enddate)
      enddate = date_output_format.format(ed!!)
      var durationText = "From " + startdate + " to " + enddate
      textView_duration.text = durationText
      textView_duration.textSize = 18f
      textView_duration.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
      textView_duration.setPadding(16, 16, 16, 16)
      textView_duration.setTextColor(Color.BLACK)
      view?.findViewById<LinearLayout>(R.id.events_list)?.addView(textView_duration)

      var button_ViewDetails = Button(requireContext())
      button_ViewDetails.text = "View Details"
      button_ViewDetails.textSize = 18f
      parms = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      parms.gravity = Gravity.CENTER_HORIZONTAL
      button_ViewDetails.layoutParams = parms
      val shape = GradientDrawable()
      shape.setShape(GradientDrawable.RECTANGLE)
      shape.setCornerRadius(50f)
      shape.setColor(Color.parseColor("#88eeff"))
      shape.setStroke(4, Color.WHITE)
      button_ViewDetails.setBackground(shape)
      button_ViewDetails.setPadding(20, 10, 20, 10)
      button_ViewDetails.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
      button_ViewDetails.setPadding(16, 16, 16, 16)
      button_ViewDetails.setTextColor(Color.BLACK)
      // The listener captures the reformatted dates, so the detail panel shows the same text as
      // the list row.
      button_ViewDetails.setOnClickListener { display_event_images(eventId, eventName, startdate, enddate) }
      view?.findViewById<LinearLayout>(R.id.events_list)?.addView(button_ViewDetails)

      spaceView = View(requireContext())
      parms = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels)
      spaceView.layoutParams = parms
      events_list?.addView(spaceView)
    }
  }

  fun display_event_images(
        eventId: String,
        eventName: String,
        startdate: String,
        enddate: String
  ) {
    val Query = "https://school.example/ALUMNI/Android/Events_Archive/GetEventImages.php"
    val requestQueue = (requireActivity() as Activity_Main).requestQueue

    val params: HashMap<String, String> = HashMap<String, String>()

    params.put("EventId", eventId)

    // KeyOrder is added before the digest is computed, so the digest covers EventId and KeyOrder.
    // Digest must be added last so it is not part of its own input.
    val KeyOrder = "EventId"
    params.put("KeyOrder", KeyOrder)

    val Digest = coreFunctions.GetDigestOfHashMap(params)
    params.put("Digest", Digest)

    val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Query,
      Response.Listener<String> { response ->
        // Handle response
        hashMap = coreFunctions.convert_JsonToHashMap(response)
        // The image reply replaces the list reply in hashMap; the list rows already built stay in
        // the layout.
        HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)
        if (HashMapDigestCheck == "Incorrect Hash") {
          messageFunctions.showMessagePopup(requireContext(), HashMapDigestCheck)
        } else {
          if (hashMap!!.get("ErrorState") == "Yes") {
            messageFunctions.showMessagePopup(requireContext(), hashMap!!.get("YesErrorMessage").toString())
          } else if (hashMap!!.get("ErrorState") == "No") {
            // Switches to the single-event panel only for a good reply, so a failure leaves the list.
            view?.findViewById<LinearLayout>(R.id.events_list)?.setVisibility(View.GONE)
            view?.findViewById<LinearLayout>(R.id.one_event)?.setVisibility(View.VISIBLE)
            Handle_Get_Event_Images(eventId, eventName, startdate, enddate)
          } else {
            messageFunctions.showMessagePopup(requireContext(), "Something NOT Okay")
          }
        }
      },
      Response.ErrorListener { error ->
        messageFunctions.showMessagePopup(requireContext(), error.toString())
      }
    ) {
      override fun getParams(): MutableMap<String, String> {
        return params
      }
    }
    stringRequest.tag = this
    requestQueue.add(stringRequest)
  }

  /**
   * Fills the one_event panel for one event. The local functions below share presentCnt through
   * closure, so the prev and next handlers and fetch_image all move the same index.
   */
  fun Handle_Get_Event_Images(
    eventId: String,
    eventName: String,
    startdate: String,
    enddate: String
  ) {
    val prev_button = view?.findViewById<Button>(R.id.prev_button)
    val next_button = view?.findViewById<Button>(R.id.next_button)
    val disp_events_button = view?.findViewById<Button>(R.id.show_upcoming_events)
    val dispImage = view?.findViewById<ImageView>(R.id.event_image)

    view?.findViewById<TextView>(R.id.event_name)?.setText(eventName)
    view?.findViewById<TextView>(R.id.event_duration)?.setText("From " + startdate + " to " + enddate)

    prev_button?.setVisibility(View.GONE)
    next_button?.setVisibility(View.GONE)
    disp_events_button?.setVisibility(View.GONE)
    dispImage?.setVisibility(View.GONE)

    // Restores the list and hides the single-event panel and all of its controls.
    fun disp_events_button_pressed() {
      view?.findViewById<LinearLayout>(R.id.events_list)?.setVisibility(View.VISIBLE)
      val one_event = view?.findViewById<LinearLayout>(R.id.one_event)
      one_event?.setVisibility(View.GONE)
      disp_events_button?.setVisibility(View.GONE)
      dispImage?.setVisibility(View.GONE)
      prev_button?.setVisibility(View.GONE)
      next_button?.setVisibility(View.GONE)
    }

    disp_events_button?.setOnClickListener {
      // Loading about:blank replaces the last image before the view is hidden.
      WV!!.loadUrl("about:blank")
      WV!!.setVisibility(View.GONE)
      disp_events_button_pressed()
    }

    // Server marker for an event without images; only the back button is offered.
    if (hashMap?.get("NoErrorMessage") == "No Images Found") {
      dispImage?.setVisibility(View.GONE)
      disp_events_button?.setVisibility(View.VISIBLE)
      return
    }
    val eventImages = hashMap?.get("FileNames")
    // For example "a.jpg---b.jpg" gives fileCount 2, so presentCnt ranges over 0 and 1.
    val fileNamesArray = eventImages?.split("---")
    val fileCount = fileNamesArray?.size
    // Index of the file being shown; it starts at the first file.
    var presentCnt = 0
    // Loads the current file into the WebView and then refreshes the buttons. loadUrl returns
    // before the page has loaded, so the progress bar is shown and hidden within this call.
    fun fetch_image() {
      prev_button?.setVisibility(View.GONE)
      next_button?.setVisibility(View.GONE)
      disp_events_button?.setVisibility(View.GONE)
      dispImage?.setVisibility(View.GONE)
      view?.findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.VISIBLE)

      val imageUrl =
        "https://school.example/ALUMNI/Documents/Events_Archive/" + fileNamesArray?.get(
          presentCnt
        )
      WV!!.settings.javaScriptEnabled = true
      WV!!.settings.loadWithOverviewMode = true
      WV!!.settings.useWideViewPort = true
      WV!!.settings.builtInZoomControls = true
      WV!!.settings.displayZoomControls = true
      // Keeps navigation inside the WebView by loading any requested URL itself and returning
      // true.
      WV!!.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView?,
          request: WebResourceRequest?
        ): Boolean {
          view?.loadUrl(request?.url.toString())
          return true
        }
      }
      WV!!.loadUrl(imageUrl)
      WV!!.setVisibility(View.VISIBLE)

      view?.findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.GONE)

      prev_button?.setVisibility(View.VISIBLE)
      prev_button?.setAlpha(1.0f)
      prev_button?.setClickable(true)

      next_button?.setVisibility(View.VISIBLE)
      next_button?.setAlpha(1.0f)
      next_button?.setClickable(true)

      // Buttons are dimmed at the ends. With 2 files, index 0 dims prev and index 1 dims next;
      // with one file, both are dimmed.
      if (presentCnt > 0) {
        prev_button?.setAlpha(1.0f)
        prev_button?.setClickable(true)
      } else {
        prev_button?.setAlpha(0.3f)
        prev_button?.setClickable(false)
      }
      if (fileCount != null) {
        if (presentCnt < (fileCount - 1)) {
          next_button?.setAlpha(1.0f)
          next_button?.setClickable(true)
        } else {
          next_button?.setAlpha(0.3f)
          next_button?.setClickable(false)
        }
      }

      disp_events_button?.setVisibility(View.VISIBLE)
      dispImage?.setVisibility(View.VISIBLE)
    }

    fun prev_button_pressed() {
      // Clamping keeps the index at 0 even if prev fires at the first image.
      presentCnt -= 1
      if (presentCnt < 0) {
        presentCnt = 0
      }
      fetch_image()
    }

    fun next_button_pressed() {
      // Moves forward only when the file list exists, capping the index at fileCount minus 1.
      if (fileCount != null) {
        presentCnt += 1
        if (presentCnt > (fileCount - 1)) {
          presentCnt = fileCount - 1
        }
        fetch_image()
      }
    }

    prev_button?.setOnClickListener{
      prev_button_pressed()
    }

    next_button?.setOnClickListener {
      next_button_pressed()
    }

    // Shows the first image as soon as the panel opens.
    fetch_image()
  }

}
