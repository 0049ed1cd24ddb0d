/*
 * Parses the userTemp JSON array from an HTTP response into a list of key strings and reports it
 * to the callback. It reports false when the request fails, and true with null when there is no
 * content or no entries.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.http.model.HttpData
import com.hjq.http.listener.OnHttpListener
import org.json.JSONArray
import org.json.JSONObject

class UserTempCallback(
    private val callback: (Boolean, ArrayList<String>?) -> Unit
) : OnHttpListener<HttpData<String>> {

    override fun onSucceed(result: HttpData<String>) {
        parseUserTemp(result)
    }

    override fun onFail(e: Exception?) {
        callback(false, null)
    }

    private fun parseUserTemp(result: HttpData<String>) {
        // A result that is not successful returns without calling the callback at all.
        if (!result.isSuccess()) return
        val content = result.content ?: run {
            callback(true, null)
            return
        }
        val data = ArrayList<String>()
        val userTemp = JSONObject(content).optString("userTemp")
        if (userTemp.isBlank()) {
            callback(true, null)
            return
        }
        val jsonArray = JSONArray(userTemp)
        if (jsonArray.length() > 0) {
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Each entry must be an object with a string key, or getJSONObject or getString
                // throws.
                data.add(jsonObject.getString("key"))
            }
            callback(true, data)
        } else {
            callback(true, null)
        }
    }
}
