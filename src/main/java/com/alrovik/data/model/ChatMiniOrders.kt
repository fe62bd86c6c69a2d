package com.alrovik.data.model

/** The server's answer with the user's recent orders for the support chat. */
class ChatMiniOrders(var miniOrders: List<ChatOrder> = emptyList())
