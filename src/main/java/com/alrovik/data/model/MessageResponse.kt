package com.alrovik.data.model

/** A server answer that carries only a message. */
data class MessageResponse(var message: String? = null)
