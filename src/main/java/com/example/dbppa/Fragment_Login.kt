/*
 * Runs a three-step alumni login: the user enters at least five characters of a name and picks a
 * year band to fetch matching people, picks their own entry to have an OTP emailed, then types the
 * OTP to log in. Each request posts a form map signed with a digest. The reply is parsed into the
 * shared `hashMap`, its digest is checked, and `ErrorState` decides between a popup and
 * `Handle_GetList` or `Handle_SendOTP`. Controls are revealed in order, so Send OTP appears only
 * after a list has loaded and Login only after an OTP reply. Every request is tagged with the
 * fragment so `onDestroyView` can cancel it.
 */
package com.example.dbppa

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.example.dbegmore_matriculation_student.coreData

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The `lateinit` view fields are bound in `onViewCreated`, so reading any of them before that
 * point throws.
 */
class Fragment_Login : Fragment() {
    private lateinit var prgsbar: ProgressBar
    private lateinit var passingoutyearbandSpinner: Spinner
    private lateinit var ppllistSpinner: Spinner
    private lateinit var sendOTPButton: Button
    private lateinit var loginButton: Button
    var partialName: TextView? = null
    private lateinit var otpInput: TextView
    private lateinit var getListButton: Button
    private lateinit var chooseYourselfPrompt: TextView
    private lateinit var enterOTPPrompt: TextView
    /**
     * Holds the string returned by the last digest check. Only the exact value "Incorrect Hash" is
     * treated as a failure.
     */
    var HashMapDigestCheck = ""
    /**
     * Stays null until `Handle_SendOTP` copies the "OTP" entry of a successful reply. The login
     * click compares the typed text against it.
     */
    private var SentOTP: String? = null
    @SuppressLint("SimpleDateFormat")
    private var OTPSentTime : Date? = null
    private var OTPEnteredTime : Date? = null
    /**
     * Shared by both request types and replaced by every reply. `Handle_GetList` and
     * `Handle_SendOTP` read whichever reply arrived last.
     */
    var hashMap: HashMap<String, String>? = null
    private lateinit var view: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prgsbar = view.findViewById(R.id.progressBar)
        prgsbar.visibility = View.GONE

        passingoutyearbandSpinner = view.findViewById(R.id.passingOutYearBand)
        ppllistSpinner = view.findViewById(R.id.pplList)
        sendOTPButton = view.findViewById(R.id.sendTOTPButton)
        loginButton = view.findViewById(R.id.loginButton)
        partialName = view.findViewById(R.id.partialName)
        otpInput = view.findViewById(R.id.otpInput)
        getListButton = view.findViewById(R.id.GetList)
        chooseYourselfPrompt = view.findViewById(R.id.chooseYourselfPrompt)
        enterOTPPrompt = view.findViewById(R.id.enterOTPPrompt)

        // At start only the name box, the year-band spinner and Get List are visible. Later steps
        // reveal the other controls.
        loginButton.visibility = View.GONE
        sendOTPButton.visibility = View.GONE
        otpInput.visibility = View.GONE
        ppllistSpinner.visibility = View.GONE
        chooseYourselfPrompt.visibility = View.GONE
        enterOTPPrompt.visibility = View.GONE

        getListButton.setOnClickListener {

            // Input shorter than five characters is rejected. For example, "abcd" (length 4) only
            // shows the popup and sends nothing.
            if (partialName!!.text.toString().length < 5){
                messageFunctions.showMessagePopup(requireContext(), "Enter Partial Name")
            }
            else{
                // "Select an option" is the placeholder entry, and it is matched as literal text.
                // The person list reuses the same text at position 0.
                if (passingoutyearbandSpinner.selectedItem.toString() == "Select an option"){
                    messageFunctions.showMessagePopup(requireContext(), "Select a Year Band")
                }
                else {
                    val Query = "https://school-alumni.example/ALUMNI/Android/Login_List/GetList.php"
                    val requestQueue = (requireActivity() as Activity_Main).requestQueue

                    // Create a map of parameters to send to the server
                    val data = HashMap<String, String>()
                    data["PartialName"] = partialName!!.text.toString()
                    data["YearBand"] = passingoutyearbandSpinner.selectedItem.toString()
                    // `KeyOrder` is put in the map before the digest is computed, so it is part of
                    // the map passed to `GetDigestOfHashMap`.
                    data["KeyOrder"] = "PartialName--YearBand"
                    // `Digest` is added last, so the digest is computed over the other three
                    // entries only.
                    data["Digest"] = coreFunctions.GetDigestOfHashMap(data)

                    val pdRequest: StringRequest = object : StringRequest(
                        Method.POST, Query,
                        Response.Listener<String> { response ->
                            hashMap = coreFunctions.convert_JsonToHashMap(response)

                            HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)

                            if (HashMapDigestCheck == "Incorrect Hash") {
                                messageFunctions.showMessagePopup(
                                    requireContext(),
                                    HashMapDigestCheck
                                )
                            } else {
                                // Any `ErrorState` value other than "Yes" or "No", including a
                                // missing key, falls through to the generic popup.
                                if (hashMap!!["ErrorState"] == "Yes") {
                                    messageFunctions.showMessagePopup(
                                        requireContext(),
                                        hashMap!!["YesErrorMessage"].toString()
                                    )

                                }
                                else if (hashMap!!["ErrorState"] == "No"){
                                    Handle_GetList()
                                } else {
                                    messageFunctions.showMessagePopup(
                                        requireContext(),
                                        "Something NOT Okay"
                                    )
                                }
                            }
                        },
                        Response.ErrorListener { error ->
                            messageFunctions.showMessagePopup(requireContext(), error.toString())
                        }) {
                        // Volley form-encodes this map as the POST body.
                        override fun getParams(): MutableMap<String, String> {
                            return data
                        }
                    }
                    // `this` is the fragment here, not the request, so `cancelAll(this)` in
                    // `onDestroyView` matches it.
                    pdRequest.tag = this
                    requestQueue.add(pdRequest)
                }
            }

        }
        // A Spinner reports its initial selection to a newly set listener. The first callback only
        // flips this flag, so no popup appears on load. Later picks of the placeholder show the
        // reminder.
        var yearbandalreadyclickedonce = "No"
        passingoutyearbandSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // This is the callback when an option is selected
                val selectedItem = parent.getItemAtPosition(position).toString()
                if (yearbandalreadyclickedonce == "Yes") {
                    if (selectedItem == "Select an option") {
                        messageFunctions.showMessagePopup(requireContext(), "Select a Year Band")
                    }
                } else {
                    yearbandalreadyclickedonce = "Yes"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // This is the callback when the selection is cleared
            }
        }

        sendOTPButton.setOnClickListener {
            // Validate the selection and request an OTP for the chosen person

            if (partialName!!.text.toString().length < 5){
                messageFunctions.showMessagePopup(requireContext(), "Enter Partial Name")
            }
            else{
                if (passingoutyearbandSpinner.selectedItem.toString() == "Select an option"){
                    messageFunctions.showMessagePopup(requireContext(), "Select a Year Band")
                }
                else if (ppllistSpinner.selectedItem.toString() == "Select an option"){
                    messageFunctions.showMessagePopup(requireContext(), "Select a Person")
                }
                else {
                    // Hiding the button blocks a second request while one is in flight. Every
                    // failure path below shows it again.
                    sendOTPButton.visibility = View.GONE
                    // Each person entry has the form key + "----" + value. Its value must hold at
                    // least three "----" separators, or index 3 throws. For example,
                    // "K----N----Y----E" splits into id K, name N, year Y and email E.
                    val tEMail = ppllistSpinner.
                    selectedItem.toString().split("----")[3]
                    val tName = ppllistSpinner.
                    selectedItem.toString().split("----")[1]
                    // `coreData` is filled before the request is sent. A failed send leaves these
                    // values set.
                    coreData.AlumniId =
                        ppllistSpinner.
                        selectedItem.toString().split("----")[0]
                    coreData.AlumniName =
                        tName
                    coreData.PassingOutYear =
                        ppllistSpinner.
                        selectedItem.toString().split("----")[2]
                    coreData.EMail = tEMail
                    val Query = "https://school-alumni.example/ALUMNI/Android/Login_List/SendOTP.php"
                    val requestQueue = (requireActivity() as Activity_Main).requestQueue

                    // Create a map of parameters to send to the server
                    val data = HashMap<String, String>()
                    data["EMail"] = tEMail
                    data["Name"] = tName
                    data["KeyOrder"] = "EMail--Name"
                    data["Digest"] = coreFunctions.GetDigestOfHashMap(data)

                    val pdRequest: StringRequest = object : StringRequest(
                        Method.POST, Query,
                            Response.Listener<String> { response ->
                                hashMap = coreFunctions.convert_JsonToHashMap(
                                    response
                                )

                            // A reply that passes the digest check still has to report
                            // `ErrorState` "No" to reach `Handle_SendOTP`.
                            HashMapDigestCheck = coreFunctions.check_HashMapDigest(hashMap!!)

                            if (HashMapDigestCheck == "Incorrect Hash") {
                                sendOTPButton.visibility = View.VISIBLE
                                messageFunctions.showMessagePopup(
                                    requireContext(),
                                    HashMapDigestCheck
                                )
                            } else {
                                if (hashMap!!["ErrorState"] == "Yes") {
                                        sendOTPButton.visibility = View.VISIBLE
                                        messageFunctions.showMessagePopup(
                                            requireContext(),
                                            hashMap!!["YesErrorMessage"].toString()
                                        )
                                }
                                else if (hashMap!!["ErrorState"] == "No"){
                                    Handle_SendOTP()
                                }
                                else {
                                    sendOTPButton.visibility = View.VISIBLE
                                    messageFunctions.showMessagePopup(
                                        requireContext(),
                                        "Something NOT Okay"
                                    )
                                }
                            }
                        },
                            Response.ErrorListener { error ->
                                sendOTPButton.visibility = View.VISIBLE
                                messageFunctions.showMessagePopup(requireContext(), error.toString())
                            }) {
                        override fun getParams(): MutableMap<String, String> {
                            return data
                        }
                    }
                    // Recording the time here, before queuing, means a slow reply uses up part of
                    // the 20 minutes.
                    OTPSentTime = Calendar.getInstance().time
                    pdRequest.tag = this
                    requestQueue.add(pdRequest)
                }
            }
        }

        loginButton.setOnClickListener {
            OTPEnteredTime = Calendar.getInstance().time

            // `OTPSentTime` is non-null here because Login only becomes visible after a send click
            // has stored it.
            val diffInMillis = OTPEnteredTime!!.time - OTPSentTime!!.time
            // `toMinutes` truncates. 20 min 59 s gives 20 and is accepted, while 21 min 0 s gives
            // 21 and is rejected.
            val diffInMinutes : Long = TimeUnit.MILLISECONDS.toMinutes(diffInMillis)

            // Check if it's within 20 minutes
            if (diffInMinutes <= 20) {
                val enteredOTP = otpInput.text.toString()

                // This is a plain string comparison with the OTP from the reply. A mismatch shows
                // a popup and replaces this screen with the main menu on the back stack.
                if (SentOTP != enteredOTP){
                    messageFunctions.showMessagePopup(requireContext(), "Incorrect OTP")
                    // Navigate back to the main menu
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.main_fragment_Container, Fragment_Main_Menu())
                        .addToBackStack(null)
                        .commit()
                }
                else {
                    // Navigate to the individual's main screen; as primary navigation fragment, Back reaches its menu's back stack
                    val individualMain = Fragment_Individual_Main()
                    // Making the new fragment the primary navigation fragment lets Back be handled
                    // by its child back stack before this container's stack.
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.main_fragment_Container, individualMain)
                        .setPrimaryNavigationFragment(individualMain)
                        .addToBackStack(null)
                        .commit()
                }
            } else {
                // `OTPSentTime` is not reset here, so pressing Login again keeps failing this time
                // check.
                messageFunctions.showMessagePopup(requireContext(), "Please Login Once Again\nYou have exceeded 20 minutes to enter the OTP")
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the view is gone is dropped.
        (requireActivity() as Activity_Main).requestQueue.cancelAll(this)
    }

    /**
     * Called only when a Send OTP reply passes the digest check and reports `ErrorState` "No". If
     * `NoErrorMessage` is anything other than "OTP Sent", nothing is revealed and Send OTP stays
     * hidden.
     */
    fun Handle_SendOTP(){
        sendOTPButton.visibility = View.GONE
        if (hashMap!!["NoErrorMessage"] == "OTP Sent"){
            // The OTP is kept in memory for the comparison made by the Login click.
            SentOTP = hashMap!!["OTP"]
            messageFunctions.showMessagePopup(
                requireContext(),
                "OTP has been sent to the\nemail shown in the list\nPlease enter the OTP in the appropriate box"
            )
            enterOTPPrompt.visibility = View.VISIBLE
            loginButton.visibility = View.VISIBLE
            otpInput.visibility = View.VISIBLE
        }

    }
    /**
     * Backing list for the person spinner. It is rebuilt from scratch on each successful list
     * reply.
     */
    val AlumniList: MutableList<String> = mutableListOf()
    fun Handle_GetList(){
        if (hashMap?.get("NoErrorMessage") == "No Past Pupil Found"){
            messageFunctions.showMessagePopup(requireContext(), "No Past Pupil found for this band of years")
        }
        else {
            // The control keys are removed so that the remaining entries are only people, each
            // mapping an id to its "----"-joined details.
            hashMap?.remove("ErrorState")
            hashMap?.remove("NoErrorMessage")
            hashMap?.remove("KeyOrder")
            hashMap?.remove("Digest")
            chooseYourselfPrompt.visibility = View.VISIBLE
            ppllistSpinner.visibility = View.VISIBLE
            // Get List is hidden once a list loads, so the year band and name cannot be
            // resubmitted from this screen.
            getListButton.visibility = View.GONE
            sendOTPButton.visibility = View.VISIBLE
            AlumniList.clear()
            // The placeholder sits at position 0, so the spinner starts on it and the Send OTP
            // check can reject it.
            AlumniList.add("Select an option")
            // `hashMap` is a HashMap, so people appear in its iteration order, not in the order
            // the server sent them.
            for ((key, value) in hashMap!!) {
                AlumniList.add(key + "----" + value)
            }
            val adapter: ArrayAdapter<String?> = ArrayAdapter<String?>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                AlumniList
            ) //selected item will look like a spinner set from XML
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            ppllistSpinner.adapter = adapter

            // Same first-callback rule as the year band. The flag is local to this call, so a
            // fresh listener starts with it at "No".
            var ppllistSpinnerclickedonce = "No"
            ppllistSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // This is the callback when an option is selected
                    val selectedItem = parent.getItemAtPosition(position).toString()
                    if (ppllistSpinnerclickedonce == "Yes") {
                        if (selectedItem ==
                            "Select an option"
                        ) {
                            messageFunctions.showMessagePopup(
                                requireContext(),
                                "Select yourself please"
                            )
                        }
                    } else {
                        ppllistSpinnerclickedonce = "Yes"
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // This is the callback when the selection is cleared
                }
            }
        }
    }

}
