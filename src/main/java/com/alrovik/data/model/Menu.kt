package com.alrovik.data.model
// TMP-ISSUE5 stand-in until issue 4 lands
class Menu { var id: Int = 0; var menu_name: String? = null; var variants: List<Variant>? = null }
