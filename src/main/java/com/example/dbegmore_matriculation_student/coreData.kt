/*
 * Holds process-wide identity fields in a companion object, so every screen reads and writes the
 * same values.
 */
package com.example.dbegmore_matriculation_student

class coreData
{

    companion object
    {
        var AndroidId : String = ""
        var AlumniId : String = ""
        var PassingOutYear : String = ""
        var AlumniName : String = ""
        var EMail : String = ""
    }

}
