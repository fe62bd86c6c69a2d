package com.alrovik.data.model

/** The allergen grid of the menu list. */
class Allergy(var allergies: ArrayList<AllergyItem>?)

/** An allergen chip; icon is a drawable, or -1 for the More/Less toggle. */
class AllergyItem(var name: String, var icon: Int)

/** The allergen notice under the grid. */
class AllergyCaution(var text: String, var icon: Int)
