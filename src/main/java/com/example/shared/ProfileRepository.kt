/*
 * Reads the cached customer row from the local database and renders it as a JSON envelope with
 * success, data and meta objects. show builds the data object field by field and adds the
 * locked-field list from buildLockedFields. It returns the text, or null when no row exists or
 * anything throws. The meta block reports a database-sourced, non-stale cached read.
 */
package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.Customer
import com.example.shared.db.VinePlusDb
import org.json.JSONArray
import org.json.JSONObject

class ProfileRepository(context: Context) {
    private val appContext = context.applicationContext

    fun show(): String? {
        return try {
            // executeAsOneOrNull yields null for no row and throws for more than one; the catch
            // logs that and returns null.
            val c = VinePlusDb.get(appContext).vinePlusDatabaseQueries.selectCustomer().executeAsOneOrNull()
                ?: return null
            val data = JSONObject()
            data.put("id", c.id)
            // Identity and contact strings fall back to empty text. Optional profile fields below
            // use JSONObject.NULL instead, because putting a plain null would remove the key
            // rather than emit JSON null.
            data.put("customer_no",   c.customer_no ?: "")
            data.put("first_name",    c.first_name ?: "")
            data.put("last_name",     c.last_name ?: "")
            data.put("full_name",     c.full_name ?: "")
            data.put("phone",         c.phone ?: "")
            data.put("email",         c.email ?: JSONObject.NULL)
            data.put("gender",        c.gender ?: JSONObject.NULL)
            data.put("dob",           c.dob ?: JSONObject.NULL)
            data.put("occupation",    c.occupation ?: JSONObject.NULL)
            data.put("address",       c.address ?: JSONObject.NULL)
            data.put("city",          c.city ?: JSONObject.NULL)
            data.put("state",         c.state ?: JSONObject.NULL)
            data.put("status",        c.status ?: "")
            data.put("image_url",     c.image_url ?: JSONObject.NULL)
            // Uppercased first letter of first_name, e.g. "ada" gives "A"; a null or empty first
            // name gives "C".
            data.put("initial",
                c.first_name?.firstOrNull()?.toString()?.uppercase() ?: "C")
            data.put("calendar_reminder_initiated_at", c.calendar_reminder_initiated_at ?: JSONObject.NULL)
            data.put("locked_fields", buildLockedFields(c))

            val meta = JSONObject()
            meta.put("online", true)
            meta.put("from_cache", true)
            meta.put("stale", false)
            meta.put("source", "db")

            val root = JSONObject()
            root.put("success", true)
            root.put("data", data)
            root.put("meta", meta)
            root.toString()
        } catch (e: Throwable) {
            Log.e("ProfileRepository", "read failed", e)
            null
        }
    }

    /**
     * Lists each profile field that already has a non-blank value, e.g. first name "Ada" with null
     * email gives ["first_name"]. A blank string counts as empty here, although show still outputs
     * it.
     */
    private fun buildLockedFields(c: Customer): JSONArray {
        val arr = JSONArray()
        if (!c.first_name.isNullOrBlank()) arr.put("first_name")
        if (!c.last_name.isNullOrBlank())  arr.put("last_name")
        if (!c.email.isNullOrBlank())      arr.put("email")
        if (!c.gender.isNullOrBlank())     arr.put("gender")
        if (!c.dob.isNullOrBlank())        arr.put("dob")
        if (!c.occupation.isNullOrBlank()) arr.put("occupation")
        if (!c.address.isNullOrBlank())    arr.put("address")
        if (!c.city.isNullOrBlank())       arr.put("city")
        if (!c.state.isNullOrBlank())      arr.put("state")
        return arr
    }
}
