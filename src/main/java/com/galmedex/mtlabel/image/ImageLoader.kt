/*
 * Thin entry points to Glide for the app's image loading.
 */
package com.galmedex.mtlabel.image

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Image loading through Glide.
 */
object ImageLoader {

    fun with(context: Context): RequestManager = Glide.with(context)

    fun get(context: Context): Glide = Glide.get(context)
}
