/*
 * Collects an alumni registration form, checks it on the device and posts it to a server as form
 * fields through the activity's shared Volley queue. When the view is created, the ID is stamped
 * from the clock, the year spinner is filled and the date-of-birth picker is wired. Pressing
 * submit copies every input into the fields, shows a popup for the first check that fails, and
 * otherwise builds a parameter map with a key-order string and a digest. The JSON reply is turned
 * into a map and its digest is checked. Its ErrorState then decides between an error popup and
 * Handle_Insert, which moves to the main menu.
 */
package com.example.dbppa

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import java.util.Calendar

/**
 * Form state lives in nullable fields that the submit handler overwrites on each press. The
 * request it sends is tagged with the fragment, so that onDestroyView can cancel it.
 */
@Suppress("NAME_SHADOWING", "UNREACHABLE_CODE")
class Fragment_Registration : Fragment() {

    private var rootView: View? = null
    private var submitButton:Button?=null

    /**
     * Set once per view creation from the clock, so repeated submits from one screen all send the
     * same ID.
     */
    private var AlumniId:String?=null

    /**
     * These fields are only read inside the submit handler, right after that handler has assigned
     * them from the views. This is why the later !! uses there cannot meet a null.
     */
    private var AlumniName:String?=null
    private var Gender:String?=null
    private var DateOfBirth:String?=null

    private var PassingOutYear:String?=null
    private var PassingOutClass:String?=null

    private var EMail:String?=null
    private var CurrentDomicileCountry:String?=null
    private var CurrentDomicileCity:String?=null

    private var PhoneNumberCountryCode:String?=null
    private var PhoneNumber:String?=null
    private var AlternateEMailId:String?=null

    private var TenthStandardExamNumber:String?=null
    private var TwelfthStandardExamNumber:String?=null
    private var AdmissionNumber:String?=null

    private var genderSpinner:Spinner?=null
    private var passingoutyearSpinner:Spinner?=null
    private var passingoutclassSpinner:Spinner?=null
    private var currentdomicilecountrySpinner:Spinner?=null
    private var phonenumbercountrycodeSpinner:Spinner?=null

     /**
      * Holds the most recent reply, decoded from JSON by coreFunctions. It stays null until the
      * first response arrives.
      */
     var hashMap: HashMap<String, String>? = null
     var prgsbar:ProgressBar?=null

    /**
     * The result of the reply's digest check. Only the exact text "Incorrect Hash" is treated as a
     * failed check.
     */
    var HashMapDigestCheck:String=""

    private fun validateEmail(email: String):String
    {
        val emailPattern = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+" // Basic pattern
        val pattern = Regex(emailPattern)
        return if (!pattern.matches(email)) {
            "Invalid"
        }
        else{
            "Valid"
        }
    }

    /**
     * Accepts digit groups joined by single hyphens, ending in a digit, with at least two digits
     * overall. For example, "98-7654" is Valid: "98" matches, then "-765", then the final "4". By
     * contrast, "9", "98-", "98--76" and "+9198" are all Invalid.
     */
    private fun validatePhoneNumber(input: String):String
    {
        val regex = "^(?!-)[0-9]+(-[0-9]+)*[0-9]$".toRegex()
        return if (regex.matches(input)) {
            "Valid"
        } else {
            "Invalid"
        }
    }



    /**
     * Opens a picker at today's date and writes an unpadded day/month/year. For example, the fifth
     * day of month index 2 gives "5/3/" followed by the year. The listener that calls this is
     * replaced further down in onViewCreated.
     */
    private fun showDatePickerDialog(dateTextView: TextView) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            requireContext(),
            { _, selectedYear, selectedMonth, selectedDay ->


                val date = "$selectedDay/${selectedMonth + 1}/$selectedYear"
                dateTextView.text = date
            },
            year,
            month,
            day
        )
        datePickerDialog.show()
    }


    /**
     * Keeps the inflated layout in rootView and hands it to the framework; all view lookups happen
     * in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView =inflater.inflate(R.layout.fragment_registration, container, false)
        return rootView
    }

    /**
     * Wires every view, builds the ID and year list, and installs the submit handler. Each run
     * repeats this work, so a recreated view gets a fresh AlumniId.
     */
    @SuppressLint("SuspiciousIndentation")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)




        prgsbar=view.findViewById<ProgressBar>(R.id.progressBar)
        // Stays hidden until a submit passes every check.
        prgsbar!!.visibility=View.GONE

        genderSpinner=view.findViewById<Spinner>(R.id.Gender)

        passingoutyearSpinner =view.findViewById<Spinner>(R.id.PassingOutYear)
        passingoutclassSpinner =view.findViewById<Spinner>(R.id.PassingOutClass)
        currentdomicilecountrySpinner =view.findViewById<Spinner>(R.id.CurrentDomicileCountry)
        phonenumbercountrycodeSpinner =view.findViewById<Spinner>(R.id.PhoneNumberCountryCode)

        submitButton=view.findViewById<Button>(R.id.SubmitButton)


        val dateofbirthtextview = view.findViewById<TextView>(R.id.DateOfBirth)
        // A view keeps only one click listener, so the second setOnClickListener on this view
        // further down replaces this one.
        dateofbirthtextview.setOnClickListener {
            showDatePickerDialog(dateofbirthtextview)
        }




        // One reading of the clock for every field.
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1 so that January becomes 1.
        var tYear = now.get(Calendar.YEAR)
        var tMonth = now.get(Calendar.MONTH) + 1
        var tDay = now.get(Calendar.DAY_OF_MONTH)

        // Calendar.HOUR_OF_DAY is the 24-hour field (0-23).
        var tHour = now.get(Calendar.HOUR_OF_DAY)
        var tMinute = now.get(Calendar.MINUTE)
        var tSecond = now.get(Calendar.SECOND)
        var tMilliSecond = now.get(Calendar.MILLISECOND)


        // Starts from an empty string so that the appends below build a 17-character ID. Month
        // index 0 becomes "01", and millisecond 42 becomes "042".
        AlumniId=""
        // The ID is built once per view creation and reused for every submit from this screen:
        // yyyyMMddHHmmssSSS, the zero-based Calendar.MONTH shifted by one.
        AlumniId+=tYear.toString().padStart(4, '0')
        AlumniId+=tMonth.toString().padStart(2, '0')
        AlumniId+=tDay.toString().padStart(2, '0')
        AlumniId+=tHour.toString().padStart(2, '0')
        AlumniId+=tMinute.toString().padStart(2, '0')
        AlumniId+=tSecond.toString().padStart(2, '0')
        AlumniId+=tMilliSecond.toString().padStart(3, '0')

        // Shows the generated ID on screen before anything is sent.
        view.findViewById<TextView>(R.id.AlumniId).text=AlumniId



        // Generate a list of years from 1962 to the current year
        val years = mutableListOf("Select an option")
        // The list is one entry longer than the year span. For example, years 1962 to 1964 give
        // "Select an option" followed by three years.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        for (year in 1962..currentYear) {
            years.add(year.toString())
        }

        // Set up ArrayAdapter to populate Spinner
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, years)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Only the year spinner gets an adapter here. The submit checks compare every spinner's
        // selection with "Select an option", so each one needs that entry as its unselected state.
        passingoutyearSpinner?.adapter = adapter

        // Set up TextView click listener to show DatePickerDialog




        dateofbirthtextview.setOnClickListener {

            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                { _, selectedYear, selectedMonth, selectedDay ->

                    val tselectedMonth=(selectedMonth+1)

                    var tdob=""
                    tdob+=selectedYear.toString().padStart(4, '0')
                    tdob+="-"
                    tdob+=tselectedMonth.toString().padStart(2, '0')
                    tdob+="-"
                    tdob+=selectedDay.toString().padStart(2, '0')
                    dateofbirthtextview.setText(tdob)
                },
                year,
                month,
                day
            )
            datePickerDialog.show()
        }


         // Reads every input at press time, so the sent values are whatever the views hold at that
         // moment.
         submitButton!!.setOnClickListener {

             AlumniName=view.findViewById<TextView>(R.id.AlumniName).text.toString()

             Gender=genderSpinner!!.selectedItem.toString()
             DateOfBirth=dateofbirthtextview.text.toString()

             PassingOutYear=passingoutyearSpinner!!.selectedItem.toString()
             PassingOutClass=passingoutclassSpinner!!.selectedItem.toString()

             EMail=view.findViewById<TextView>(R.id.EMail).text.toString()
             CurrentDomicileCountry=currentdomicilecountrySpinner!!.selectedItem.toString()
             CurrentDomicileCity=view.findViewById<TextView>(R.id.CurrentDomicileCity).text.toString()

             PhoneNumberCountryCode=phonenumbercountrycodeSpinner!!.selectedItem.toString()
             PhoneNumber=view.findViewById<TextView>(R.id.PhoneNumber).text.toString()
             AlternateEMailId=view.findViewById<TextView>(R.id.AlternateEMailId).text.toString()

             TenthStandardExamNumber=view.findViewById<TextView>(R.id.TenthStandardExamNumber).text.toString()
             TwelfthStandardExamNumber=view.findViewById<TextView>(R.id.TwelfthStandardExamNumber).text.toString()
             AdmissionNumber=view.findViewById<TextView>(R.id.AdmissionNumber).text.toString()


             // The checks run in this fixed order and only the first failure is shown. Empty text
             // fields are reported before unselected spinners, and those before format errors.
             if(AlumniName=="")
             {
                messageFunctions.showMessagePopup(requireContext(),"Please Enter Name")
             }
             else if(PhoneNumber=="")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please Enter Phone Number")
             }
             else if(CurrentDomicileCity=="")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please Enter Current Domicile City")
             }
             else if(EMail=="")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please Enter EMail")
             }
             else if(Gender == "Select an option")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please select a Gender")
             }
             else if(PassingOutYear == "Select an option")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please select a Passing Out Year")
             }
             else if(PassingOutClass == "Select an option")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please select a Passing Out Class")
             }
             else if(CurrentDomicileCountry == "Select an option")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please select a Domicile Country")
             }
             else if(PhoneNumberCountryCode == "Select an option")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Please select a Phone Number Country Code")
             }
             else if(validateEmail(EMail!!) == "Invalid")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Invalid EMail")
             }
             else if(AlternateEMailId!="" && validateEmail(AlternateEMailId!!) == "Invalid")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Invalid Alternate EMail")
             }
             else if(validatePhoneNumber(PhoneNumber!!) == "Invalid")
             {
                 messageFunctions.showMessagePopup(requireContext(),"Invalid Phone Number")
             }
             else
             {
                 // Hidden again when the reply or the error arrives.
                 prgsbar!!.visibility=View.VISIBLE

                 val url = "https://alumni-portal.example/ALUMNI/Android/Alumni_Registration/Insert.php"
                 // The activity's one queue, so that submits start no threads of their own.
                 val requestQueue: RequestQueue = (requireActivity() as Activity_Main).requestQueue

                 //variable becomes available to onResponse and getParams
                 var tHashMap = hashMapOf<String, String>()

                 // Each !! here reads a field assigned earlier in this same handler.
                 tHashMap.put("AlumniId", AlumniId!!)

                 tHashMap.put("AlumniName", AlumniName!!)
                 tHashMap.put("Gender", Gender!!)
                 tHashMap.put("DateOfBirth", DateOfBirth!!)

                 tHashMap.put("PassingOutYear", PassingOutYear!!)
                 tHashMap.put("PassingOutClass", PassingOutClass!!)

                 tHashMap.put("EMail", EMail!!)
                 tHashMap.put("CurrentDomicileCountry", CurrentDomicileCountry!!)
                 tHashMap.put("CurrentDomicileCity", CurrentDomicileCity!!)

                 // Sends only the text after the " ----- " separator. For example, the entry "X
                 // ----- 44" sends "44". Any selected entry without that separator makes index 1
                 // throw; the placeholder is already rejected above.
                 tHashMap.put("PhoneNumberCountryCode", PhoneNumberCountryCode!!.split(" ----- ")[1])
                 tHashMap.put("PhoneNumber", PhoneNumber!!)
                 tHashMap.put("AlternateEMailId", AlternateEMailId!!)

                 tHashMap.put("TenthStandardExamNumber", TenthStandardExamNumber!!)
                 tHashMap.put("TwelfthStandardExamNumber", TwelfthStandardExamNumber!!)
                 tHashMap.put("AdmissionNumber", AdmissionNumber!!)


                 //creat keyorder and digest

                 var KeyOrder=""
                 // Records the 15 field names in the order they were put, joined by "--" with no
                 // trailing separator. A HashMap does not keep insertion order, so this string is
                 // the only place in the request where that sequence appears.
                 KeyOrder+="AlumniId"+"--"

                 KeyOrder+="AlumniName"+"--"
                 KeyOrder+="Gender"+"--"
                 KeyOrder+="DateOfBirth"+"--"

                 KeyOrder+="PassingOutYear"+"--"
                 KeyOrder+="PassingOutClass"+"--"

                 KeyOrder+="EMail"+"--"
                 KeyOrder+="CurrentDomicileCountry"+"--"
                 KeyOrder+="CurrentDomicileCity"+"--"

                 KeyOrder+="PhoneNumberCountryCode"+"--"
                 KeyOrder+="PhoneNumber"+"--"
                 KeyOrder+="AlternateEMailId"+"--"

                 KeyOrder+="TenthStandardExamNumber"+"--"
                 KeyOrder+="TwelfthStandardExamNumber"+"--"
                 KeyOrder+="AdmissionNumber"



                 tHashMap.put("KeyOrder", KeyOrder)
                 // The digest is taken after KeyOrder is added and before Digest is put. Putting
                 // Digest earlier would change the map it is computed from.
                 var Digest=coreFunctions.GetDigestOfHashMap(tHashMap)


                 tHashMap.put("Digest", Digest)

                 //Success Listener
                 val responseListener = Response.Listener<String> { response ->
                     prgsbar!!.visibility=View.GONE

                     //convert the result into hashmap
                     hashMap=coreFunctions.convert_JsonToHashMap(response)

                     //check the digest
                     HashMapDigestCheck=coreFunctions.check_HashMapDigest(hashMap!!)

                     //do the function as per the digest result

                     if(HashMapDigestCheck=="Incorrect Hash")
                     {
                         // The popup text is the check result itself, "Incorrect Hash".
                         messageFunctions.showMessagePopup(requireContext(),HashMapDigestCheck)

                     }
                     else
                     {
                         //No Problem
                         if(hashMap!!["ErrorState"]=="Yes")
                         {
                             //There was a problem with the code and  a predicted error message in the code
                             messageFunctions.showMessagePopup(requireContext(),hashMap!!["YesErrorMessage"].toString())
                         }
                         else if(hashMap!!["ErrorState"]=="No")
                         {
                             // Reached only when the digest check passes and ErrorState is exactly
                             // "No". Any other or missing value falls to the generic message.
                             Handle_Insert()
                         }
                         else{
                             //There was a problem with the code and  a unpredicted error message in the code
                             messageFunctions.showMessagePopup(requireContext(),"Something NOT Okay")
                         }

                     }
                 }

                 //Error Listener
                 val errorListener = Response.ErrorListener { error ->
                     prgsbar!!.visibility=View.GONE
                     // Network and HTTP failures end here with the error's own text, and the bar
                     // is hidden first so the screen is not left busy.
                     messageFunctions.showMessagePopup(requireContext(),error.toString())
                 }

                 // Creating a Volley request with POST method
                 val stringRequest: StringRequest = object : StringRequest(
                     Method.POST, url,
                     responseListener, errorListener) {

                     // Handling POST parameters
                     override fun getParams(): Map<String, String> {
                         // Returns the map captured from the enclosing handler, including KeyOrder
                         // and Digest, which Volley sends as form fields.
                         return tHashMap
                     }
                 }


                 // Adding request to the Volley request queue
                 stringRequest.tag = this
                 // The tag is the fragment itself, which cancelAll(this) in onDestroyView matches.
                 requestQueue.add(stringRequest)

             }



        }





    }

    override fun onDestroyView() {
        // Cancelling by tag means neither listener runs for a cancelled request, so their
        // requireContext calls are not reached once the view is gone.
        super.onDestroyView()
        // A reply that comes after the view is gone is dropped.
        (requireActivity() as Activity_Main).requestQueue.cancelAll(this)
    }

    /**
     * Runs after a reply reports ErrorState "No". It hides the bar, shows the confirmation and
     * then leaves the form.
     */
    public fun Handle_Insert()
    {


         prgsbar!!.visibility=View.GONE

        // Show a confirmation and return to the main menu

        var TextToShow="DATA POSTED SUCESSFULLY\n"
        TextToShow+="YOUR DATA WILL BE VERIFIED AND VALIDATED BY THE ADMINISTRATOR\n"
        TextToShow+="YOU WILL BE INTIMATED ABOUT YOUR ADMISSION THROUGH THE MAIL YOU HAVE PROVIDED\n"
        TextToShow+="YOUR DATA WILL BE VERIFIED AND VALIDATED BY THE ADMINISTRATOR\n"

        messageFunctions.showMessagePopup(requireContext(),TextToShow)



        // The replace is added to the back stack, so pressing back pops the transaction and shows
        // the registration screen again with a newly created view.
        parentFragmentManager.beginTransaction()
             .replace(R.id.main_fragment_Container, Fragment_Main_Menu())
             .addToBackStack(null)
             .commit()

    }


}
