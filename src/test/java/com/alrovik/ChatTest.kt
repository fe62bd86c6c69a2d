/*
 * Robolectric tests of the app's support chat and restaurant chat, run against the backend
 * replacement that AppTestSupport starts for each test. Each test signs a user in through the
 * preferences, launches MainActivity, waits for home and navigates to a chat. rows() then reads
 * the chat back as plain strings by binding every adapter position into a new view holder. type,
 * tap, record and pickFromGallery drive the screen, while stored and addReply read and change the
 * backend's shared JSON under its lock. Network answers arrive on other threads, so idle, settle
 * and waitUntil keep running the main looper until the screen catches up.
 */
package com.alrovik

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.common.StickHeaderItemDecoration
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.RestaurantMiniSnippet
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.alrovik_chat.AlrovikChat
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.restaurant_chat.RestaurantChat
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestSupport() {

    /**
     * Read on every access, because Robolectric gives each test a new Application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(), so a test that calls launch() itself, as the notification test does,
     * must not touch it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Captured when the test instance is built, which is before signIn changes the default;
     * restoreZone puts it back after the test.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun signIn() {
        // Day headings and the issue text are built from the stored timestamps, so UTC makes them
        // the same on every host; rows() already strips the clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // With the welcome and postcode steps marked done and a user saved, the start flow stops
        // at home; the id 101 is the user_id that addReply and the HTTP checks use.
        AppModule.providePreferences(context).run {
            setWelcomed(true)
            setPostcodeSkipped(true)
            saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee"))
        }
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Waits for home before navigating, so the chat is pushed on top of home and back() has home
     * to return to.
     */
    private fun open(destination: Int, args: Bundle? = null) {
        controller = launch()
        activity = controller.get()
        waitUntil { destination() == R.id.home }
        MainActivity.navController.navigate(destination, args)
        waitUntil { destination() == destination }
    }

    private fun openSupportChat() {
        open(R.id.alrovik_chat)
        // The greeting from the team as the last row shows that the history has loaded and the
        // chat's first message has been added.
        waitUntil { rows().lastOrNull() == "chat_message_nonowner:Hi, how can we help you today?" }
    }

    /**
     * Looked up again on each use, because each screen that is shown brings its own view.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvMessages)

    /**
     * The activity's primary navigation fragment is the nav host, and the nav host's own primary
     * fragment is the destination now shown; either !! throws if no screen is there yet.
     */
    private val screen get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    @Suppress("UNCHECKED_CAST")
    private fun bound(rv: RecyclerView, i: Int): View {
        // The cast lets bindViewHolder take the holder that createViewHolder returned.
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Builds and binds a separate holder for position i, so every row can be read even if the
        // RecyclerView has not laid it out; clicks on this copy still run the adapter's listeners.
        return adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }

    /**
     * Flattens a view to its text: items of a nested list are joined by "/", children of a group
     * by a space, with empty parts dropped. For example, an options card reads "Choose what your
     * question is about My account/Help with an order".
     */
    private fun texts(v: View): String = when (v) {
        is RecyclerView -> (0 until v.adapter!!.itemCount).joinToString("/") { texts(bound(v, it)) }
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    /** The chat as shown: each row's layout (less "item_") and its texts; the times are left out. */
    private fun rows(): List<String> = (0 until (activity.findViewById<RecyclerView?>(R.id.rvMessages)?.adapter?.itemCount ?: 0)).map { i ->
        context.resources.getResourceEntryName(list.adapter!!.getItemViewType(i)).removePrefix("item_") + ":" +
            texts(bound(list, i)).replace(Regex(" ?\\d\\d:\\d\\d [AP]M"), "")
    }

    private fun tap(option: String) {
        // Takes the last options or orders card. If none is shown the index is -1 and bound()
        // fails.
        val card = rows().indexOfLast { it.startsWith("chat_response_options") || it.startsWith("chat_orders_snippet") }
        val view = bound(list, card)
        // Option cards hold their choices in rvQuestions, and order cards hold theirs in rvOrders.
        val inner = view.findViewById<RecyclerView>(R.id.rvQuestions) ?: view.findViewById(R.id.rvOrders)
        // Clicks the first inner item whose text contains option; first() throws if none matches.
        bound(inner, (0 until inner.adapter!!.itemCount).first { texts(bound(inner, it)).contains(option) }).performClick()
    }

    private fun type(text: String) {
        // Fills the input and presses send, the way a user would.
        activity.findViewById<EditText>(R.id.etMessage).setText(text)
        activity.findViewById<View>(R.id.ivSend).performClick()
    }

    /**
     * The server writes the same JSON on its own threads, so it is read under its monitor. Deep
     * copies keep the returned objects fixed even if the server writes again later.
     */
    private fun stored(key: String): List<JsonObject> = synchronized(backend.data()) { backend.data().getAsJsonArray(key).map { it.asJsonObject.deepCopy() } }

    /**
     * Adds a message as the team would send it (admin 1), by default to user 101. With attach 2
     * and a url it is a voice note, the same value the sent voice note gets in the photo test.
     */
    private fun addReply(key: String, text: String, userId: String = "101", attach: Int = 0, url: String = "") = synchronized(backend.data()) {
        val list = backend.data().getAsJsonArray(key)
        // The new id is the list size plus one, so with ids 1 to 4 already stored the reply gets 5
        // and a last_id query still finds it.
        list.add(Gson().toJsonTree(mapOf("id" to list.size() + 1, "user_id" to userId, "restaurant_id" to "1", "admin" to 1,
            "is_attach" to attach, "message" to text, "image_url" to url, "created" to "2026-12-12T08:00:00.000000Z")))
    }

    /**
     * Moves the main looper's clock forward, running delayed tasks such as the next poll; it does
     * not wait for replies from other threads.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Lets a request that changes nothing on screen come back. */
    private fun settle() = repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Only the key release is sent, to the screen's root view; the back tests depend on the screen
     * acting on it.
     */
    private fun back() = screen.requireView().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    /**
     * Filled by the create listener in order of creation, so single() also checks that exactly one
     * player was made.
     */
    private val players = ArrayList<MediaPlayer>()

    /**
     * Opens the support chat after the team's voice notes at [urls]. The host's player knows any
     * source (a minute long, [loading] ms to load) and, as a device does, fails calls made in a
     * wrong state.
     */
    private fun openSupportChatWithVoiceNotes(vararg urls: String, loading: Int = 0) {
        // Every source is reported as 60000 ms long and takes loading ms of looper time to
        // prepare, so with loading 3000 idle(3) completes an asynchronous prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, loading) }
        // EMULATE makes calls in a wrong state fail as they do on a device, instead of being
        // ignored.
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
            players += player
        }
        // The notes are stored before the chat opens, so they come with the loaded history.
        urls.forEach { addReply("support_chat", "", attach = 2, url = it) }
        openSupportChat()
    }

    /**
     * A file url under the backend's support-chat files; the shadow player accepts it without
     * fetching it.
     */
    private fun note(name: String) = backend.baseUrl() + "chat-files/support_chat/4/" + name

    /** The [n]th voice note's row as the list shows it. */
    private fun voiceNote(n: Int = 0): View {
        // n counts only audio rows, and i is that row's position in the whole list.
        val i = rows().withIndex().filter { it.value.startsWith("chat_audio_message") }[n].index
        // Unlike bound(), the attached holder is the one whose buttons and spinner playback
        // changes, so the row is scrolled in and the looper runs in 50 ms steps until a holder
        // exists.
        list.scrollToPosition(i)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun openRestaurantChat() {
        // Opens the chat for restaurant 1 and order 501, then waits for the three rows of that
        // history.
        open(R.id.restaurant_chat, Bundle().apply { putString("restaurant_id", "1"); putString("order_id", "501") })
        waitUntil { rows().size == 3 }
        // Granted after opening, so the record button finds the permission when pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun record(action: Int, x: Float = 0f) =
        activity.findViewById<View>(R.id.recordButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    /** The host's recorder as a device runs it: preparing opens its file, stopping fails while no sound has come in. */
    @Implements(MediaRecorder::class)
    class DeviceRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun prepare() {
            // Mode "rw" creates an empty file at the output path, so the file exists as soon as a
            // recording starts.
            RandomAccessFile(outputPath, "rw").close()
            super.prepare()
        }

        @Implementation
        override fun stop() {
            // An empty file counts as no sound: stop() then throws. Tests give a recording sound
            // by writing bytes into the screen's audioFile.
            if (File(outputPath).length() == 0L) throw RuntimeException("stop failed.")
            super.stop()
        }
    }

    /**
     * Grants the camera permission, taps the camera icon, picks the second entry of the chooser
     * dialog and answers the activity started for a result with a 600-byte local file.
     */
    private fun pickFromGallery() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.ivCamera).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // The bytes are the positions 0 to 599 cast to bytes.
        val photo = File(context.filesDir, "dish.jpg").apply { writeBytes(ByteArray(600) { it.toByte() }) }
        // The result goes back for the very intent the app started, which the app must have
        // started before this line, or the shadow has no started activity to answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    @Test
    fun supportChatShowsHistoryByDayAndTheFirstQuestionThenSendsAndOffersTheOptions() {
        // The first five rows are the history grouped under day headings, with the user's messages
        // as owner rows and the team's as non-owner rows.
        openSupportChat()
        assertEquals(listOf("chat_date_group:Wed 09 Dec, 2026", "chat_message_owner:Hi, do you deliver on bank holidays?",
            "chat_message_nonowner:Yes, every day from 11am to 10pm.", "chat_date_group:Thu 10 Dec, 2026", "chat_message_owner:Thanks!"),
            rows().take(5))
        // the day of a row sticks at the top while it scrolls
        assertEquals("Wed 09 Dec, 2026", (StickHeaderItemDecoration(list.adapter as StickHeaderItemDecoration.StickyHeaderInterface)
            .headerFor(2, list) as ViewGroup).findViewById<TextView>(R.id.tvChatGroupDate).text)

        type("Where is my food?")
        // The first message the user sends is answered with an options card; while it is shown the
        // input row is hidden.
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        assertEquals("Where is my food?", stored("support_chat").last()["message"].asString)
        assertEquals(listOf("chat_message_owner:Where is my food?", "chat_response_options:Choose what your question is about My account/Help with an order"),
            rows().takeLast(2))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llInput).visibility)
    }

    @Test
    fun aNewChatAsksTheFirstQuestionToo() {
        // An empty history for the support chat.
        synchronized(backend.data()) { backend.data().add("support_chat", com.google.gson.JsonArray()) }
        openSupportChat()
        type("Hello")
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        // The row before these two is skipped; the greeting still comes before the sent message.
        assertEquals(listOf("chat_message_nonowner:Hi, how can we help you today?", "chat_message_owner:Hello"), rows().subList(1, 3))
    }

    @Test
    fun subOptionSendsItsTextAndShowsItsSubQuestion() {
        openSupportChat()
        type("Hello")
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        // The card is removed at once on the main thread, before the server answers.
        tap("My account")
        // the tapped card goes at once
        assertTrue(rows().none { it.startsWith("chat_response_options") })
        waitUntil { rows().lastOrNull() == "chat_message_nonowner:Please tell us what you would like to change on your account." }
        assertEquals("My account", stored("support_chat").last()["message"].asString)
        assertEquals("chat_message_owner:My account", rows()[rows().size - 2])
        // After a choice is made, the input row shows again for typing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llInput).visibility)
    }

    @Test
    fun orderHelpListsTheRecentOrdersAndChoosingOneAsksTheOrderQuestions() {
        openSupportChat()
        type("Hello")
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        // This option answers with a card of the user's orders instead of a sub-question.
        tap("Help with an order")
        // the three newest orders of this user (not another user's)
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_orders_snippet") }
        assertEquals("chat_orders_snippet:Hello, Please select your order for which you seek support " +
            "Order #ORD5002 Alrovik Kitchen/Order #ORD5003 Alrovik Kitchen/Order #ORD5001 Alrovik Kitchen", rows().lastOrNull())
        tap("ORD5003")
        // only the questions in use (status 1) are asked
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        assertEquals(listOf("chat_message_owner:Order #ORD5003 from Alrovik Kitchen",
            "chat_response_options:What went wrong with this order? Items were missing/The order arrived late"), rows().takeLast(2))
        // Both taps are stored as the user's messages, the order's text as the card shows it.
        assertEquals(listOf("Help with an order", "Order #ORD5003 from Alrovik Kitchen"), stored("support_chat").takeLast(2).map { it["message"].asString })
        // the tapped cards are gone: only the order's questions can be chosen
        assertEquals(listOf("chat_response_options"), rows().map { it.substringBefore(":") }.filter { it == "chat_response_options" || it == "chat_orders_snippet" })
    }

    @Test
    fun aReplyAppearsAtTheNextPollOnceAndWhatWasSentStays() {
        openSupportChat()
        type("Hello")
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_response_options") }
        // Two replies by the team: one to this user and one to user 102, which must never show.
        addReply("support_chat", "Hi Sam, how can we help?")
        addReply("support_chat", "A reply to someone else", userId = "102")
        // Moves past the polling delay so the next poll fetches the new reply.
        idle(10)
        waitUntil { rows().contains("chat_message_nonowner:Hi Sam, how can we help?") }
        // A further poll must not add the same reply again, and settle lets that request return.
        idle(10)
        settle()
        val shown = rows()
        assertEquals(1, shown.count { it == "chat_message_nonowner:Hi Sam, how can we help?" })
        assertTrue(shown.contains("chat_message_owner:Hello"))
        assertTrue(shown.none { it.contains("someone else") })
        // The reply that was shown is marked read on the server; the other user's reply is not.
        assertEquals(listOf(true, false), stored("support_chat").takeLast(2).map { it["read"]?.asBoolean == true })
    }

    @Test
    fun aPhotoFromTheGalleryAndAVoiceNoteAreSentAsFiles() {
        openSupportChat()
        pickFromGallery()
        // An image row has no text, so only its layout name is left.
        waitUntil { rows().lastOrNull() == "chat_image_message_owner:" }
        val photo = stored("support_chat").last()
        assertEquals(1, photo["is_attach"].asInt)
        assertEquals("image/jpeg", photo["file_type"].asString)
        assertTrue(photo["image_url"].asString.contains("/chat-files/support_chat/"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // a press shorter than a second sends nothing
        record(MotionEvent.ACTION_DOWN)
        record(MotionEvent.ACTION_UP)
        record(MotionEvent.ACTION_DOWN)
        // the host has no microphone: the recording's file gets its sound here
        (screen as AlrovikChat).audioFile!!.writeBytes(ByteArray(300) { 7 })
        // Holds the second press for two seconds of looper time, long enough to be sent.
        idle(2)
        record(MotionEvent.ACTION_UP)
        waitUntil { rows().lastOrNull().orEmpty().startsWith("chat_audio_message_owner") }
        // The photo is stored as attachment type 1 and the voice note as type 2.
        assertEquals(listOf(1, 2), stored("support_chat").takeLast(2).map { it["is_attach"].asInt })
        assertEquals("audio/mp4", stored("support_chat").last()["file_type"].asString)
    }

    @Test
    fun restaurantChatFromAnOrderSendsTheIssueOnceThenTextAndPhotoAndPolls() {
        val order = OrderHistory(id = "503", order_number = "AV1003", created = "2026-12-08T20:15:00.000000Z", restaurant = RestaurantMiniSnippet(id = "1"))
        // Opened with an order in the arguments, so the screen sends its own issue message for
        // that order.
        open(R.id.restaurant_chat, Bundle().apply { putString("order_history", Gson().toJson(order)) })
        val issue = "Hi, I've had an issue with my order. Order AV1003, Tue 08 Dec. Please help resolve this issue"
        // The issue text is made from the order number and the day of the order; it must appear
        // once, even after the polls below.
        waitUntil { rows().lastOrNull() == "chat_message_owner:$issue" }
        assertEquals(listOf("chat_date_group:Sat 28 Nov, 2026", "chat_message_owner:Could you leave the order at the door?",
            "chat_message_nonowner:Of course, the driver will knock and leave it."), rows().take(3))
        type("Two drinks are missing")
        waitUntil { rows().lastOrNull() == "chat_message_owner:Two drinks are missing" }
        pickFromGallery()
        waitUntil { rows().lastOrNull() == "chat_image_message_owner:" }
        addReply("restaurant_chat", "We will send them now")
        idle(5)
        waitUntil { rows().lastOrNull() == "chat_message_nonowner:We will send them now" }
        idle(5)
        settle()

        // The user's messages (admin 0) for this order: the issue, the text and the photo, whose
        // message is empty.
        val sent = stored("restaurant_chat").filter { it["admin"].asInt == 0 && it["order_id"]?.asString == "503" }
        assertEquals(listOf(issue, "Two drinks are missing", ""), sent.map { it["message"].asString })
        assertEquals(1, sent.last()["is_attach"].asInt)
        assertEquals(1, rows().count { it.endsWith(issue) })
        assertTrue(rows().contains("chat_message_owner:Two drinks are missing"))
    }

    @Test
    fun chatsOpenedFromANotificationGoBackHome() {
        // Launched with destination extras, as a notification would open the app, so no home
        // screen lies underneath in the back stack.
        activity = launch(Intent(context, MainActivity::class.java).putExtra("destination", "restaurant_chat")
            .putExtra("order_id", "501").putExtra("restaurant_id", "1"))
            .get()
        waitUntil { destination() == R.id.restaurant_chat && rows().size == 3 }
        back()
        waitUntil { destination() == R.id.home }

        // order_place is the other way to reach this chat without coming from home.
        MainActivity.navController.navigate(R.id.alrovik_chat, Bundle().apply { putBoolean("order_place", true) })
        waitUntil { destination() == R.id.alrovik_chat }
        back()
        waitUntil { destination() == R.id.home }
    }

    @Test
    fun aVoiceNoteLoadsWithoutHoldingTheScreenThenPlays() {
        openSupportChatWithVoiceNotes(note("a.m4a"), loading = 3000)
        val row = voiceNote()
        val tapped = SystemClock.uptimeMillis()
        // The loading player is prepared without blocking, so the tap returns at once and shows
        // the spinner.
        row.findViewById<View>(R.id.ivPlay).performClick()
        // the tap comes back without waiting for the note; the spinner shows while it loads
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000)
        assertTrue(row.shows(R.id.pbLoading))
        // Three seconds pass the preparation time, after which the stop button replaces the
        // spinner and the player plays.
        idle(3)
        assertEquals(listOf(false, false, true), listOf(R.id.pbLoading, R.id.ivPlay, R.id.ivStop).map { row.shows(it) })
        assertTrue(players.single().isPlaying)
    }

    @Test
    fun stopEndsAPlayingVoiceNote() {
        openSupportChatWithVoiceNotes(note("a.m4a"))
        val row = voiceNote()
        row.findViewById<View>(R.id.ivPlay).performClick()
        waitUntil { row.shows(R.id.ivStop) }
        // One second of play, so the seek bar updates have begun before stop.
        idle(1)
        row.findViewById<View>(R.id.ivStop).performClick()
        // the seek bar's updates end with the player
        idle(2)
        assertEquals(listOf(true, false), listOf(R.id.ivPlay, R.id.ivStop).map { row.shows(it) })
        // Stopping releases the player, so it is at END and not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun aVoiceNoteThatCannotBeLoadedCanBeTriedAgain() {
        // Preparing this one source throws, so the first note fails as soon as loading starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(note("gone.m4a")), IOException("cannot open"))
        openSupportChatWithVoiceNotes(note("gone.m4a"), note("b.m4a"))
        val gone = voiceNote(0)
        gone.findViewById<View>(R.id.ivPlay).performClick()
        settle()
        assertEquals(listOf(false, true, false), listOf(R.id.pbLoading, R.id.ivPlay, R.id.ivStop).map { gone.shows(it) })
        // a note whose loading fails on the way: the same
        val broken = voiceNote(1)
        broken.findViewById<View>(R.id.ivPlay).performClick()
        // The second note fails later, through the error listener while it is loading.
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        settle()
        assertEquals(listOf(false, true, false), listOf(R.id.pbLoading, R.id.ivPlay, R.id.ivStop).map { broken.shows(it) })
        // After either failure the player is released and the row shows play again.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { shadowOf(it).state })
    }

    @Test
    fun leavingTheChatEndsItsVoiceNote() {
        openSupportChatWithVoiceNotes(note("a.m4a"))
        voiceNote().findViewById<View>(R.id.ivPlay).performClick()
        // Leaving is tried only once the player has really started.
        waitUntil { shadowOf(players.single()).state == ShadowMediaPlayer.State.STARTED }
        val shown = list
        back()
        // Waits until the chat's list is detached as well as home being shown.
        waitUntil { destination() == R.id.home && !shown.isAttachedToWindow }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        // Lets main-thread work still queued after the release run inside this test.
        idle(1)
    }

    @Test
    fun leavingTheSupportChatEndsItsPolling() {
        openSupportChat()
        val chat = screen as AlrovikChat
        // While the chat is shown, the handler holds the polling task; leaving must remove it.
        assertTrue(chat.handler.hasCallbacks(chat.runnable))
        back()
        waitUntil { destination() == R.id.home && !chat.isAdded }
        assertFalse(chat.handler.hasCallbacks(chat.runnable))
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun aVoiceNoteCancelledAtOnceLeavesNoRecorderOrFileBehind() {
        openRestaurantChat()
        record(MotionEvent.ACTION_DOWN)
        val chat = screen as RestaurantChat
        val file = chat.audioFile!!
        assertTrue(file.exists())
        // slid away before any sound came in
        record(MotionEvent.ACTION_MOVE, -1000f)
        assertNull(chat.mediaRecorder)
        assertFalse(file.exists())
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun theRestaurantChatGoesToTheBackgroundWhileRecordingAndComesBack() {
        openRestaurantChat()
        record(MotionEvent.ACTION_DOWN)
        // away before any sound came in: stopping the recorder fails
        controller.pause().stop()
        controller.start().resume()
        addReply("restaurant_chat", "We will send them now")
        // After coming back, polling must still run and bring the new reply.
        idle(6)
        waitUntil { rows().lastOrNull() == "chat_message_nonowner:We will send them now" }
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun aVoiceNoteThatCannotBeRecordedSendsNothing() {
        // the app's folder on the storage cannot be written: a file stands in its place
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/AlroVik").apply { parentFile!!.mkdirs(); writeText("") }
        // A plain file sits where the recording folder should be, so no recording file can be made
        // there.
        openRestaurantChat()
        val kept = stored("restaurant_chat").size
        record(MotionEvent.ACTION_DOWN)
        idle(2)
        record(MotionEvent.ACTION_UP)
        settle()
        // The failed recording leaves no progress dialog open, no new row and nothing stored.
        assertFalse((screen as RestaurantChat).progressDialog.isShowing)
        assertEquals(3, rows().size)
        assertEquals(kept, stored("restaurant_chat").size)
    }

    @Test
    fun theServerKeepsEachChatsRules() {
        val http = OkHttpClient()
        // Sends a multipart form with an optional 10-byte JPEG part and returns only the status
        // code.
        fun post(path: String, fields: Map<String, String>, file: Boolean = false): Int {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            fields.forEach { (k, v) -> body.addFormDataPart(k, v) }
            if (file) body.addFormDataPart("file", "a.jpg", ByteArray(10).toRequestBody("image/jpeg".toMediaType()))
            return http.newCall(Request.Builder().url(backend.baseUrl() + path).post(body.build()).build()).execute().use { it.code }
        }
        fun get(path: String) = http.newCall(Request.Builder().url(backend.baseUrl() + path).build()).execute().use { it.body!!.string() }
        val text = mapOf("user_id" to "101", "admin" to "0", "status" to "1")
        // Blank text is refused, an attachment without a file is refused, the same request with a
        // file is accepted, and an unknown user gets 401.
        assertEquals(400, post("chat/messages", text + mapOf("message" to " ", "is_attach" to "0")))
        assertEquals(400, post("chat/messages", text + mapOf("message" to "", "is_attach" to "1")))
        assertEquals(200, post("chat/messages", text + mapOf("message" to "", "is_attach" to "1"), file = true))
        assertEquals(401, post("chat/messages", mapOf("user_id" to "999", "message" to "hi", "is_attach" to "0")))
        // an order of another user, or of no one
        val order = mapOf("customer_id" to "101", "restaurant_id" to "1", "message" to "hi", "is_attach" to "0")
        assertEquals(404, post("restaurant-chat/messages", order + mapOf("order_id" to "505")))
        assertEquals(200, post("restaurant-chat/messages", order + mapOf("order_id" to "504")))
        // last_id: only what came after it
        assertEquals(listOf(3, 4), Gson().fromJson(get("chat/messages?user_id=101&last_id=2"), Array<JsonObject>::class.java).map { it["id"].asInt })
        // The third page of three orders per page still holds this order number.
        assertTrue(get("chat/mini-orders?user_id=101&limit=3&page=3").contains("AV1001"))
    }
}
