package com.galmedex.mtlabel.http.gson

import com.google.gson.Gson
import com.hjq.gson.factory.GsonFactory

/**
 * The Gson the app shares with EasyHttp.
 */
object GsonProvider {

    fun getSingletonGson(): Gson = GsonFactory.getSingletonGson()
}
