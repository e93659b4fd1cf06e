/*
 * Queries a server for the batch mates of coreData.PassingOutYear and lists them in a spinner,
 * then posts the chosen student's key to a second endpoint and renders the reply in a WebView.
 * onViewCreated builds a POST with a digest and queues it on the requestQueue of the host, which
 * must be Activity_Main. The response listener checks the reply's digest and ErrorState, and only
 * then calls Handle_GetBatchMatesList. That method reads the hashMap field the listener stored,
 * fills the spinner, and installs the selection listener that drives the WebView and the progress
 * bar.
 */
package com.example.dbppa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.example.dbegmore_matriculation_student.coreData

/**
 * Fetches batch mates for coreData.PassingOutYear into the spinner, then shows the picked
 * student's details page in the WebView.
 */
class Fragment_View_Batch_Mates : Fragment() {
    /**
     * Parsed reply of the list request, written by the response listener and then trimmed in place
     * by Handle_GetBatchMatesList.
     */
    var hashMap : HashMap<String, String>? = null
    var HashMapDigestCheck = ""
    var WV: WebView? = null
    var pplListSpinner : Spinner? = null
    var url:String? = null
    var prgsbar : ProgressBar? = null
    private var view: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_batch_mates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pplListSpinner = view.findViewById(R.id.pplListSpinner)
        WV = view.findViewById(R.id.single_student_information)
        prgsbar = view.findViewById(R.id.progressBar)
        // Hidden until a student is chosen; the selection listener shows it and onPageFinished
        // hides it again.
        prgsbar!!.visibility = View.GONE
        val query =
            "https://school-portal.example/ALUMNI/Android/Individual_Alumni/GetBatchMatesList.php"
        val requestQueue = (requireActivity() as Activity_Main).requestQueue
        val params = HashMap<String, String>()
        params["PassingOutYear"] = coreData.PassingOutYear
        params["KeyOrder"] = "PassingOutYear"
        // The digest is taken over the map while it holds only PassingOutYear and KeyOrder, before
        // the Digest entry itself is added.
        val Digest = coreFunctions.GetDigestOfHashMap(params)
        params["Digest"] = Digest
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, query,
            Response.Listener { response ->
                println(response)
                hashMap = coreFunctions.convert_JsonToHashMap(response)
                HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)
                // A reply whose digest check returns "Incorrect Hash" is reported and not
                // processed further.
                if(HashMapDigestCheck == "Incorrect Hash"){
                    messageFunctions.showMessagePopup(requireContext(),HashMapDigestCheck)
                    return@Listener
                }
                // Any ErrorState other than "Yes" or "No", including a missing key, falls through
                // to the generic popup.
                if (hashMap!!["ErrorState"] == "Yes") {
                    messageFunctions.showMessagePopup(
                        requireContext(),
                        hashMap!!["YesErrorMessage"].toString()
                    )
                } else if (hashMap!!["ErrorState"] == "No") {
                    Handle_GetBatchMatesList()
                }else{
                    messageFunctions.showMessagePopup(
                        requireContext(),
                        "Something NOT Okay"
                    )
                }
            }, Response.ErrorListener { error ->
                // this is the error listener method which
                // we will call if we get any error from API.
                messageFunctions.showMessagePopup(requireContext(), error.toString())
            }) {
            // Volley form-encodes this map as the POST body, so all three fields, Digest included,
            // are sent.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // Tagging the request with the fragment lets onDestroyView cancel it by the same tag.
        stringRequest.tag = this
        requestQueue.add(stringRequest)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the view is gone is dropped.
        (requireActivity() as Activity_Main).requestQueue.cancelAll(this)
    }

    /**
     * Strips the control keys from the reply so that each remaining entry is one student, key to
     * value, and lists them after a placeholder. For example, an entry "123" to "Name" shows as
     * "123--Name".
     */
    fun Handle_GetBatchMatesList(){
        hashMap?.remove("ErrorState")
        hashMap?.remove("NoErrorMessage")
        hashMap?.remove("KeyOrder")
        hashMap?.remove("Digest")
        val NamesList = ArrayList<String>()
        NamesList.add("Select an option")
        for ((key, value) in hashMap!!){
            NamesList += "$key--$value"
        }
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            NamesList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pplListSpinner?.setAdapter(adapter)
        // The first selection is the spinner's initial one, so it is skipped
        var ppllistSpinnerclickedonce = "No"
        pplListSpinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position).toString()
                if(ppllistSpinnerclickedonce == "Yes"){
                    if(selectedItem == "Select an option"){
                        messageFunctions.showMessagePopup(
                            requireContext(),
                            "Select somebody please"
                        )
                    }else{
                        prgsbar!!.visibility = View.VISIBLE
                        // Only the part before the first "--", the reply's key, is used. For
                        // "123--Name" that is "123", which is sent as AlumniId and digested on its
                        // own.
                        val selectedParts = selectedItem.split("--")
                        url = "https://school-portal.example/ALUMNI/Android/Individual_Alumni/GetIndividualStudentDetails.php"
                        val postDataBuilder = StringBuilder()
                        postDataBuilder.append("AlumniId=" + selectedParts[0])
                        postDataBuilder.append("&KeyOrder=AlumniId")
                        val Digest = coreFunctions.GetDigestOfString(selectedParts[0])
                        postDataBuilder.append("&Digest=$Digest")
                        val postData = postDataBuilder.toString()
                        // A fresh client is set on each selection; its onPageFinished hides the
                        // progress bar once the page has loaded.
                        WV!!.webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                prgsbar!!.visibility = View.GONE
                            }
                        }
                        // The JavaScript, overview mode, wide viewport and zoom settings are
                        // reapplied before every load.
                        WV!!.settings.javaScriptEnabled = true
                        WV!!.settings.loadWithOverviewMode = true
                        WV!!.settings.useWideViewPort = true
                        WV!!.settings.builtInZoomControls = true
                        WV!!.settings.displayZoomControls = true

                        // postUrl sends the bytes as the body of a POST, for example
                        // "AlumniId=123&KeyOrder=AlumniId&Digest=…".
                        WV?.postUrl(url!!, postData.toByteArray())
                    }
                }else{
                    ppllistSpinnerclickedonce = "Yes"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        })
    }


}
