package com.alrovik.data.model

/** A row of the profile menu: its title (also what the click is matched on) and icon. */
data class ProfileMenu(var title: String, var icon: Int)
