package com.alrovik.data.model

/** A support-chat row listing the user's recent orders under a title. */
class ChatMiniOrderSnippet(var title: String, var orders: ArrayList<ChatOrder>)
