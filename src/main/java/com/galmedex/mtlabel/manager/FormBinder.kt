/*
 * Watches a set of text fields and enables the submit view only while none of them is empty.
 * Fields and the submit view are added first; build then attaches the watcher to each field and
 * sets the starting state.
 */
package com.galmedex.mtlabel.manager

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 * Binds input fields to a submit view: the submit view is enabled only while every field is filled.
 */
class FormBinder private constructor() : TextWatcher {

    companion object {

        fun with(activity: Activity): FormBinder {
            return FormBinder()
        }
    }

    private val views = ArrayList<TextView>()
    private var main: View? = null

    fun addView(view: TextView?): FormBinder {
        // A null field is ignored rather than added.
        view?.let { views.add(it) }
        return this
    }

    fun setMain(view: View): FormBinder {
        main = view
        return this
    }

    fun build(): FormBinder {
        views.forEach { it.addTextChangedListener(this) }
        // Runs the check at once, so the submit view starts in the right state before any typing.
        afterTextChanged(null)
        return this
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Whitespace counts as filled. With no fields the check is true and the view is enabled;
        // with no submit view set, nothing happens.
        main?.isEnabled = views.all { it.text.isNotEmpty() }
    }
}
