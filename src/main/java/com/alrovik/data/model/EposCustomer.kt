package com.alrovik.data.model

import java.io.Serializable

/** The restaurant's customer account on its EPOS (dine-in). */
data class EposCustomer(var id: String? = null) : Serializable
