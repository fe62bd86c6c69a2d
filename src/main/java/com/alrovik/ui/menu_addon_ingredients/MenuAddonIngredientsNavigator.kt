/*
 * Clicks of the item sheet, implemented by the MenuAddonIngredients fragment.
 */
package com.alrovik.ui.menu_addon_ingredients

interface MenuAddonIngredientsNavigator {
    fun ivBackClick()
    fun ivPlusClick()
    fun ivMinusClick()
    fun btnAddClick()
}
