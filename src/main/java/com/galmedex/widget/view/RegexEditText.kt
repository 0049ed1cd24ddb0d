package com.galmedex.widget.view

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import java.util.regex.Pattern

/**
 * EditText that takes an edit only when the text it leaves matches the regex set with setRegex.
 */
class RegexEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), InputFilter {

    private var pattern: Pattern? = null

    fun setRegex(regex: String?) {
        pattern = regex?.let { Pattern.compile(it) }
        val others = filters.filter { it !== this }
        filters = (if (pattern == null) others else others + this).toTypedArray()
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
        return if (pattern?.matcher(result)?.matches() != false) null else ""
    }
}
