package com.alrovik.data.model

/** A day's heading in a chat. */
class Dategroup(var title: String? = null)
