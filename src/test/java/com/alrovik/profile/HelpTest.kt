package com.alrovik.profile

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.adapter.FaqAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpTest : ProfileAreaSupport() {

    /**
     * The tvCount text when it is visible, otherwise the empty string.
     */
    private fun badge(title: String) = rows(R.id.rvHelp).first { it.findViewById<TextView>(R.id.tvTitle).text == title }
        .findViewById<TextView>(R.id.tvCount).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun categoriesAndChatRowsOpenTheirScreens() {
        signIn()
        startAt(R.id.settings)
        view<View>(R.id.llHelp).performClick()
        waitUntil { destination() == R.id.main_help && titles(R.id.rvHelp).size == 4 }
        assertEquals(listOf("Orders", "Payments and wallet", "Chat", "Contact Alrovik"), titles(R.id.rvHelp))
        // the unread replies of the restaurant (order) chats and of the support chat
        assertEquals("1", badge("Chat"))
        assertEquals("1", badge("Contact Alrovik"))

        tapRow(R.id.rvHelp, "Orders")
        waitUntil { destination() == R.id.help_faq }
        val answers = view<LinearLayout>(R.id.llAnswers)
        assertEquals("How do I track my order?", (answers.getChildAt(0) as TextView).text)
        assertEquals("Call the restaurant while the order is still pending.", (answers.getChildAt(3) as TextView).text)
        back(R.id.main_help)

        // Contact Alrovik waits for at least three messages so that the support reply is loaded,
        // and read, before going back.
        for ((row, target) in listOf("Chat" to R.id.recent_order, "Contact Alrovik" to R.id.alrovik_chat)) {
            FaqAdapter.enable = true // the screen turns taps back on a second later
            waitUntil { titles(R.id.rvHelp).size == 4 }
            tapRow(R.id.rvHelp, row)
            waitUntil { destination() == target && (target != R.id.alrovik_chat || view<RecyclerView>(R.id.rvMessages).adapter!!.itemCount >= 3) }
            back(R.id.main_help)
        }
        // the support chat's reply has been read
        waitUntil { titles(R.id.rvHelp).size == 4 && badge("Contact Alrovik") == "" }
        // Visiting the order list leaves the restaurant chats' count as it was.
        assertEquals("1", badge("Chat"))
    }

    @Test
    fun guestChatRowAsksForLogin() {
        startAsGuestAt(R.id.main_help)
        waitUntil { titles(R.id.rvHelp).size == 4 }
        // A guest has no unread count.
        assertEquals("", badge("Chat"))
        tapRow(R.id.rvHelp, "Chat")
        waitUntil { destination() == R.id.login }
    }

    @Test
    fun failedCountsStillEndTheLoadingWithAMessage() {
        signIn()
        startAt(R.id.settings)
        // With the backend down the counts fail, yet the loader must still hide and a message must
        // show.
        backend.stop()
        view<View>(R.id.llHelp).performClick()
        waitUntil { destination() == R.id.main_help && view<View>(R.id.lodingView).visibility == View.GONE }
        assertTrue(toast()!!.startsWith("Failed to connect"))
    }
}
