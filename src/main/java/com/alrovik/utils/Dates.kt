package com.alrovik.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today as yyyy-MM-dd. */
fun getCurrentDate(): String? = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(Date())
