/*
 * Drives the pizza's item sheet from the home menu and checks what reaches the Room cart. Each
 * test starts home as a guest and opens the sheet with openSheet. It then picks a size row in
 * rvMenuVariants and add-on rows in rvAddons, adds to the basket and waits for home again. The
 * cart lines are then read back through db. Add-on rows move as groups open and fill, so each tap
 * waits for the expected row count first.
 */
package com.alrovik.ui.home

import android.view.View
import android.widget.CheckBox
import com.alrovik.R
import com.alrovik.data.model.CartItem
import com.alrovik.databinding.FragmentMenuitemViewBinding
import com.alrovik.ui.menu_detail_bottomsheet.MenuItemDetailBottomsheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemSheetTest : HomeTestSupport() {

    /**
     * Waits for both the destination change and llData becoming visible, since the sheet's binding
     * exists before its data is shown; returning earlier would let taps hit empty lists.
     */
    private fun openSheet(name: String): FragmentMenuitemViewBinding {
        tapMenu(name)
        settle { destination() == R.id.menuitem }
        val sheet = screen() as MenuItemDetailBottomsheetFragment
        settle { sheet.viewDataBinding.llData.visibility == View.VISIBLE }
        return sheet.viewDataBinding
    }

    @Test
    fun theSheetPutsTheChosenSizeAddOnsAndQuantityIntoTheCart() {
        // Kept so that home's running total can be read after each sheet closes.
        val home = startHome(user = false).viewDataBinding!!

        // Large: its only add-on group is optional, so it can be added as it is
        var sheet = openSheet("Margherita Pizza")
        // The sheet opens on the size at row 0, the Small; choosing row 1, the Large, moves the
        // price from £8.00 to £11.00.
        assertEquals("Total: £8.00", sheet.tvCartTotal.text.toString())
        row(sheet.rvMenuVariants, 1).performClick()
        settle { sheet.tvCartTotal.text.toString() == "Total: £11.00" }
        assertTrue(sheet.llAddToBasket.isEnabled)
        sheet.llAddToBasket.performClick()
        settle { destination() == R.id.home && home.tvTotal.text.toString() == "Total: £11.00" }

        // Small: one to two extra toppings
        sheet = openSheet("Margherita Pizza")
        // A fresh sheet opens on Small again, whose required topping group leaves the basket
        // button off until one topping is ticked.
        assertFalse(sheet.llAddToBasket.isEnabled)
        row(sheet.rvAddons, 0).performClick()
        // Ticking the group's header opens its options; the count of 5 must be reached before any
        // option row is tapped.
        settle { sheet.rvAddons.adapter!!.itemCount == 5 }
        assertEquals("Extra toppings Choose at least 1 add on(s)", text(row(sheet.rvAddons, 1), R.id.tvName))
        row(sheet.rvAddons, 2).performClick()
        assertTrue(sheet.llAddToBasket.isEnabled)
        row(sheet.rvAddons, 3).performClick()
        // After the second pick the list shrinks to 4 rows, and the test waits for that before
        // tapping row 3 again, which the sheet refuses with the toast below and leaves unticked.
        settle { sheet.rvAddons.adapter!!.itemCount == 4 }
        row(sheet.rvAddons, 3).performClick()
        assertEquals("You can select only 2 Extra toppings", ShadowToast.getTextOfLatestToast())
        settle { !row(sheet.rvAddons, 3).findViewById<CheckBox>(R.id.cbAddon).isChecked }
        sheet.ivPlus.performClick()
        // Two pieces of Small with two toppings: £18.50 is 2 × £9.25, that is £8.00 plus £1.25 of
        // add-ons each, matching addon_price below.
        settle { sheet.tvQuantity.text.toString() == "2" && sheet.tvAddOnTotal.text.toString() == "£18.50" }
        sheet.llAddToBasket.performClick()
        // Home adds the earlier Large: £11.00 + £18.50 = £29.50.
        settle { destination() == R.id.home && home.tvTotal.text.toString() == "Total: £29.50" }

        val lines = db { it.cartDao().all }
        // Lines come back in the order they were added, and both carry menu_id 21, so size and
        // add-ons, not the dish, keep them apart.
        assertEquals(listOf("Large", "Small"), lines.map(CartItem::menu_size))
        assertEquals(listOf(1, 2), lines.map(CartItem::quantity))
        assertEquals(listOf(0f, 1.25f), lines.map(CartItem::addon_price))
        assertEquals("Extra toppings : Olives,  : Mushrooms", lines[1].addon_name)
        assertTrue(lines[1].mainAddons!!.contains("Mushrooms") && !lines[1].mainAddons!!.contains("Peppers"))
        assertEquals(listOf(21, 21), lines.map(CartItem::menu_id))
    }

    /** Opens the pizza sheet in the size at [size] and ticks its add-on group. */
    private fun pizzaWithAddOns(size: Int, rows: Int): FragmentMenuitemViewBinding {
        val sheet = openSheet("Margherita Pizza")
        row(sheet.rvMenuVariants, size).performClick()
        row(sheet.rvAddons, 0).performClick()
        // The expected list length once the group opens: 5 rows for Small, 3 for Large.
        settle { sheet.rvAddons.adapter!!.itemCount == rows }
        return sheet
    }

    private fun add(sheet: FragmentMenuitemViewBinding) {
        sheet.llAddToBasket.performClick()
        settle { destination() == R.id.home }
    }

    @Test
    fun theSameChoiceAddedAgainJoinsItsLineOnceAndAnotherSizesEarlierChoiceIsNotKept() {
        startHome(user = false)
        // Small with olives and mushrooms, twice: one line of two
        repeat(2) {
            // The same size and toppings added twice must end as one line of quantity 2, not two
            // lines.
            val sheet = pizzaWithAddOns(0, 5)
            row(sheet.rvAddons, 2).performClick()
            row(sheet.rvAddons, 3).performClick()
            add(sheet)
        }
        // Large with the garlic dip
        var sheet = pizzaWithAddOns(1, 3)
        row(sheet.rvAddons, 2).performClick()
        add(sheet)
        // Large with the garlic dip, then changed for Small with peppers: a line of its own
        sheet = pizzaWithAddOns(1, 3)
        row(sheet.rvAddons, 2).performClick()
        // Switches back to Small after ticking the Large's dip; the group has to be opened again,
        // and the dip must not follow into the new line.
        row(sheet.rvMenuVariants, 0).performClick()
        row(sheet.rvAddons, 0).performClick()
        settle { sheet.rvAddons.adapter!!.itemCount == 5 }
        row(sheet.rvAddons, 4).performClick()
        add(sheet)

        val lines = db { it.cartDao().all }
        assertEquals(listOf("Small", "Large", "Small"), lines.map(CartItem::menu_size))
        assertEquals(listOf(2, 1, 1), lines.map(CartItem::quantity))
        // Totals: 2 × £9.25 = £18.50; the Large's £11.40 is its £11.00 price plus £0.40 for the
        // dip; £8.60 is Small's £8.00 plus £0.60 for the pick at row 4.
        assertEquals(listOf(18.5f, 11.4f, 8.6f), lines.map(CartItem::total))
    }
}
