package com.alrovik.ui.menu_detail_bottomsheet

/** The item sheet has no layout clicks of its own: its views are wired in the fragment. */
interface MenuItemDetailNavigator
