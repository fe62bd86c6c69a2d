package com.alrovik.data.model

/** An option of a support-chat question: type "sub" (answered by sub_question) or "order_help". */
class ChatSubQuestion(
    var type: String? = null,
    var question: String? = null,
    var sub_question: List<ChatSubQuestion>? = null
)
