package com.alrovik.data.model

/** Unread messages of the user's support chat and of its order chats. */
data class ChatCountRespoce(var chat_count: Int? = 0, var order_help_count: Int? = 0)
