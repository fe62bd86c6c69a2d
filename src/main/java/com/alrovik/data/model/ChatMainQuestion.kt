package com.alrovik.data.model

/** A support-chat question with its options; forOrder marks the questions about one order. */
class ChatMainQuestion(
    var question: String? = null,
    var questions: List<ChatSubQuestion>? = null,
    var forOrder: Boolean = false
)
