package com.alrovik.data.model

/** A help category with its questions and answers. */
data class FAQCategory(
    var id: String? = null,
    var title: String? = null,
    var account_answer: ArrayList<FAQAnswer>? = null
)

/**
 * One question with its answer inside a help category.
 */
data class FAQAnswer(var question: String? = null, var answer: String? = null)
