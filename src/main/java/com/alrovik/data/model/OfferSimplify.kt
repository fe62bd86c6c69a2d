package com.alrovik.data.model

/** One card of the offers slider. */
class OfferSimplify(var title: String, var description: String)
