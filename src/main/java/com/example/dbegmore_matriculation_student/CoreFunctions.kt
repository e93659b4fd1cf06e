/*
 * Signs and checks string maps with a SHA-1 hex digest of their values joined with a stored key.
 * GetDigestOfString appends ANDROID_SECRETKEY to every input, so
 * Assign_Value_To_Android_Secret_Key must run first. A map parsed by convert_JsonToHashMap goes to
 * check_HashMapDigest, which rebuilds the string and compares its digest with the map's "Digest"
 * entry.
 */
package com.example.dbegmore_matriculation_student

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.commons.codec.digest.DigestUtils
import org.json.JSONException
import org.json.JSONObject

class CoreFunctions ()
{
    var ANDROID_SECRETKEY:String = ""

    fun Assign_Value_To_Android_Secret_Key(Str:String)

    {
        ANDROID_SECRETKEY = Str
    }

    fun GetDigestOfString(Str:String): String
    {
        val Digest = DigestUtils.sha1Hex ( Str + ANDROID_SECRETKEY )

        return Digest
    }

    // Concatenates the values in the order given by "KeyOrder" ("--" separated) and digests them
    fun GetDigestOfHashMap ( hashMap:HashMap<String,String>): String
    {
        var Str = ""

        // Example: KeyOrder "a--b" with a="1" and b="2" digests "12" plus the key. If "KeyOrder"
        // is missing, toString gives "null", and any missing key appends "null".
        val KeyOrder = hashMap["KeyOrder"].toString().split("--")

        for ( key in KeyOrder)
        {
            Str += hashMap[key]
        }

        return GetDigestOfString( Str)
    }

    fun convert_JsonToHashMap( jsonString:String ):HashMap<String,String>
    {
        // A reply that is not JSON gives an empty map, which then fails check_HashMapDigest.
        val jsonObject = try { JSONObject( jsonString) } catch (e: JSONException) { return HashMap() }
        val keys = jsonObject.keys()
        val hashMap=HashMap<String,String>()
        while ( keys.hasNext())
        {
            val key = keys.next()
            hashMap[key]=jsonObject.get(key).toString()
        }
        return hashMap
    }

    fun check_HashMapDigest(hashMap:HashMap<String,String>):String
    {
        var Str=""
        val Digest=hashMap["Digest"].toString()
        val KeyOrder = hashMap["KeyOrder"].toString().split("--")

        // Only keys listed in KeyOrder count, so "Digest" and "KeyOrder" are left out unless
        // listed, and the comparison is case-sensitive.
        for (key in KeyOrder)
        {
            Str += hashMap[key]
        }
        if (GetDigestOfString(Str) == Digest)
        { return "Valid"}
        else
        { return "Incorrect Hash" }
    }
}
