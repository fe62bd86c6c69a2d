/*
 * Rewrites an amount EditText after each change and guards against its own rewrite re-entering the
 * watcher.
 */
package com.alrovik.interfaces

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.text.DecimalFormat

/** Keeps an amount field to digits with at most two decimals, grouping thousands with commas. */
class MoneyTextWatcher(private val editText: EditText) : TextWatcher {

    /**
     * True while this watcher's own setText runs, so the nested afterTextChanged call returns at
     * once.
     */
    private var editing = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (editing || s == null) return
        // Commas and every character other than digits and dots are dropped; text that has neither
        // digits nor dots is left as typed.
        val plain = s.toString().replace(",", "").filter { it.isDigit() || it == '.' }
        if (plain.isEmpty()) return
        val dot = plain.indexOf('.')
        val whole = (if (dot < 0) plain else plain.substring(0, dot)).ifEmpty { "0" }
        // Only two digits after the first dot are kept, and later dots are removed. For example,
        // "1234.567" becomes "1,234.56", "1.2.3" becomes "1.23", ".5" becomes "0.5", and "12."
        // stays "12." so typing can go on.
        val decimals = if (dot < 0) null else plain.substring(dot + 1).replace(".", "").take(2)
        val text = DecimalFormat("#,##0").format(whole.toBigInteger()) + (decimals?.let { ".$it" } ?: "")
        // Skipping text that is already equal prevents an endless rewrite and leaves the cursor
        // where it is.
        if (text != s.toString()) {
            editing = true
            editText.setText(text)
            editText.setSelection(text.length)
            editing = false
        }
    }
}
