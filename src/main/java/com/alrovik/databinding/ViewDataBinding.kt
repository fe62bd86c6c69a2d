package com.alrovik.databinding

import android.view.View

/**
 * Base of the hand-written binding classes (there is no data-binding compiler here). A subclass
 * named after its layout (fragment_splash → FragmentSplashBinding) looks up the layout's views and
 * joins their clicks to the view model given under the screen's binding variable.
 */
abstract class ViewDataBinding(val root: View) {

    /**
     * false means "not this binding's variable"; subclasses return true only for their own id.
     */
    open fun setVariable(variableId: Int, value: Any?): Boolean = false

    companion object {
        /** Creates the binding class that data binding would generate for [layoutName]. */
        @Suppress("UNCHECKED_CAST")
        fun <T> bind(layoutName: String, root: View): T {
            // Each underscore-separated part is capitalised, e.g. "fragment_order_receipt" →
            // "FragmentOrderReceiptBinding"; empty parts from doubled underscores vanish.
            val className = layoutName.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
            // The class needs a public (View) constructor, or this throws. An unknown name throws
            // ClassNotFoundException, and a wrong T fails only where the caller uses the result.
            return Class.forName("com.alrovik.databinding.$className").getConstructor(View::class.java).newInstance(root) as T
        }
    }
}
