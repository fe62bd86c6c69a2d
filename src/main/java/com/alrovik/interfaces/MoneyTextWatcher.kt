package com.alrovik.interfaces

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.text.DecimalFormat

/** Groups the whole part of a typed amount with commas ("1250.5" → "1,250.5"), keeping the decimals. */
class MoneyTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val plain = s.toString().replace(",", "")
        if (plain.isEmpty() || plain.count { it == '.' } > 1 || !plain.all { it.isDigit() || it == '.' }) return
        val whole = plain.substringBefore('.')
        val grouped = (if (whole.isEmpty()) "" else DecimalFormat("#,###").format(whole.toBigInteger())) +
            (if (plain.contains('.')) "." + plain.substringAfter('.') else "")
        if (grouped != s.toString()) {
            editText.removeTextChangedListener(this)
            editText.setText(grouped)
            editText.setSelection(grouped.length)
            editText.addTextChangedListener(this)
        }
    }
}
