/*
 * Runs a chat screen between the logged-in customer and a restaurant, which may be tied to one
 * order. setupUI reads the navigation arguments, binds the adapter to feed, requests the full
 * history and wires the input listeners. The view model answers through lvGetAllMessages and
 * lvSendMessages, and setupObserver turns those answers into list rebuilds or appends. After the
 * first successful fetch, a Handler re-posts runnable every five seconds to fetch messages after
 * the last shown id, until onStop removes it. Text, images (from the photo picker, a MediaStore
 * camera capture or the legacy intents) and voice notes recorded with MediaRecorder all go through
 * sendMessage, told apart by the type codes "0", "1" and "2".
 */
package com.alrovik.ui.restaurant_chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.devlomi.record_view.OnRecordListener
import com.facebook.FacebookSdk
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.common.FileUtil
import com.alrovik.common.StickHeaderItemDecoration
import com.alrovik.common.swipetocancel.ViewProxy
import com.alrovik.data.adapter.ChatAdapter
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Dategroup
import com.alrovik.data.model.Message
import com.alrovik.data.model.OrderHistory
import com.alrovik.databinding.FragmentRestaurantChatWindowBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.noInternet
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID

/**
 * Fragment acting as the RestaurantChatNavigator; getViewModel registers it with the view model so
 * the view model can call back into it.
 */
@AndroidEntryPoint(BaseFragment::class)
class RestaurantChat : Hilt_RestaurantChat<FragmentRestaurantChatWindowBinding, RestaurantChatViewModel>(),
    RestaurantChatNavigator {

    /**
     * True until the first successful history fetch. A LOADING state shows the progress dialog
     * only while it is true, so later polls do not flash the dialog.
     */
    private var firstTime: Boolean = true
    /**
     * Backing list handed to ChatAdapter, holding Dategroup headers interleaved with Message
     * items. The adapter keeps this same instance, so the list is changed in place and then
     * notifyDataSetChanged is called; it is never replaced.
     */
    private val feed = ArrayList<Any>()
    /**
     * Every message fetched or sent so far, in arrival order; setupAdapter rebuilds feed from this
     * list.
     */
    private val allMessages = ArrayList<Message>()
    /**
     * Scratch copy of the latest fetched batch, cleared before each fill.
     */
    private val oldMessages = ArrayList<Message>()

    /**
     * Taken from the arguments and overwritten by orderHistory when it is present. getAllMessages
     * and sendMessage need intentRestaurantId to be non-null, and sendMessage also needs
     * intentOrderId, because both read them with !!.
     */
    private var intentRestaurantId: String? = null
    private var intentOrderId: String? = null
    private var intentRestaurantLogo: String? = null
    /**
     * Order parsed from the order_history JSON argument. While it is non-null, the first
     * successful fetch sends a canned help message for it and then clears it, so that message goes
     * out once per screen setup.
     */
    private var orderHistory: OrderHistory? = null

    var multiMediaPath: String? = null
    var userImageFile: File? = null
    private var file: File? = null
    var fileUri: Uri? = null
    private lateinit var cameraUri: Uri
    var currentPhotoPath: String? = null

    /**
     * Set to true on the first poll run and not reset here. After that, fetch errors stay silent,
     * and successful fetches neither send the canned message nor arm polling again; runnable
     * re-posts itself.
     */
    private var autoRefresh = false
    private val restaurantChatViewModel: RestaurantChatViewModel by viewModels()
    private var chatAdapter: ChatAdapter? = null
    /**
     * Set on the first successful fetch; onResume restarts polling only once this is true.
     */
    var messagesFetched = false
    /**
     * Comes from the order_place argument. When true, the back key navigates to home instead of
     * popping.
     */
    private var OrderPlace: Boolean = false
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Message text of the last sendMessage call, or null for attachments; setDataAfterSendMessage
     * checks it to recognise the canned order message.
     */
    private var message: String? = null
    private var type: String? = null
    /**
     * The slide-to-cancel view that the ivRecord touch handler moves and fades.
     */
    private var slideText: View? = null

    /**
     * Photo picker result: the chosen content uri is copied to a local file through FileUtil.from
     * and sent as type "1", while a null uri means the user backed out. It is registered as a
     * property initializer, so it exists before the fragment starts, as registerForActivityResult
     * requires.
     */
    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                userImageFile = FileUtil.from(requireActivity(), uri)
                if (userImageFile!!.exists()) {
                    sendMessage(null, userImageFile, "1")
                }
                Log.d("PhotoPicker", "Selected URI: $uri")
            } else {
                Log.d("PhotoPicker", "No media selected")
            }
        }

    override fun getBindingVariable(): Int {
        return 38
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_restaurant_chat_window
    }


    override fun getViewModel(): RestaurantChatViewModel {
        // Setting navigator before returning lets the view model reach this fragment from its
        // first call.
        restaurantChatViewModel.navigator = this
        return restaurantChatViewModel
    }

    /**
     * Order matters here. The arguments and orderHistory must be resolved before setAdapters,
     * which passes the logo, and before getAllMessages, which reads intentRestaurantId.
     */
    override fun setupUI() {
        requireArguments().let { bundle ->
            if (!Validators.isNullOrEmpty(bundle.getString("restaurant_id"))) {
                intentRestaurantId = bundle.getString("restaurant_id")
            }
            if (!Validators.isNullOrEmpty(bundle.getString("order_id"))) {
                intentOrderId = bundle.getString("order_id")
            }
            if (!Validators.isNullOrEmpty(bundle.getString("restaurant_logo"))) {
                intentRestaurantLogo = bundle.getString("restaurant_logo")
            }
            // When order_place is missing, getBoolean returns false.
            OrderPlace = bundle.getBoolean("order_place")
            if (!Validators.isNullOrEmpty(bundle.getString("order_history"))) {
                orderHistory =
                    Gson().fromJson(bundle.getString("order_history"), OrderHistory::class.java)
            }
        }

        // The ids from orderHistory take priority over the plain arguments. If the restaurant or
        // an id is null, toString produces the text "null" rather than a null value.
        if (orderHistory != null) {
            intentRestaurantId = orderHistory?.restaurant?.id.toString()
            intentOrderId = orderHistory?.id.toString()
        }
        setAdapters()
        getAllMessages(null)
        setListeners()

    }

    /**
     * Wires the send and camera buttons, both recording paths (RecordView's listener and the raw
     * touch handler on ivRecord), send-button enablement and scroll-on-shrink. setupUI calls it
     * after the adapter exists.
     */
    private fun setListeners() {
        slideText = viewDataBinding!!.slideText
        // Starts the recording indicator's blink once; the animation keeps running even while
        // llRecordingView is hidden.
        blinkRecording()
        viewDataBinding!!.ivSend.setOnClickListener {
            // The outer check rejects null or empty text. The inner trim also rejects
            // whitespace-only input such as "   ", so only real text reaches sendMessage as type
            // "0".
            if (!Validators.isNullOrEmpty(viewDataBinding!!.etMessage.text.toString())) {

                if (viewDataBinding!!.etMessage.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    sendMessage(viewDataBinding!!.etMessage.text.toString().trim { it <= ' ' }, null, "0")
                    viewDataBinding!!.etMessage.setText("")
                    CommonFunctions.hideKeyboard(
                        requireActivity(), viewDataBinding!!.etMessage
                    )
                }
            }
        }

        viewDataBinding!!.ivCamera.setOnClickListener {
            // checkGallaryPermission returns true only when every required permission is already
            // granted. Otherwise it starts a request, and the result handler reopens pickImage
            // once everything is granted.
            if (checkGallaryPermission()) {
                pickImage()
            }
        }


        val rcv = viewDataBinding!!.recordButton
        rcv.setRecordView(viewDataBinding!!.recordView)

        try {
            // RecordView asks this handler before it starts. Returning false keeps it from
            // animating or calling onStart.
            viewDataBinding!!.recordView.setRecordPermissionHandler {

                // condition with boolean value returned, If you want to enable voice recording
                // return true else return false. RecordView will handle the
                // generating animation just by
                // getting permission state from this callback
                if (Build.VERSION.SDK_INT < 23) return@setRecordPermissionHandler true

                // Checks whether you have given permission or not
                if (ContextCompat.checkSelfPermission(requireActivity(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                ) {
                    return@setRecordPermissionHandler true

                } else {
                    // Request for permission if not given already
                    ActivityCompat.requestPermissions(requireActivity(),
                        arrayOf<String>(android.Manifest.permission.RECORD_AUDIO),
                        PackageManager.PERMISSION_GRANTED)
                }
                return@setRecordPermissionHandler false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }



        // RecordView callbacks: onStart records and hides the text row, onFinish sends the note if
        // a recorder exists, and onCancel and onLessThanSecond discard the recording.
        viewDataBinding!!.recordView.setOnRecordListener(object : OnRecordListener {
            override fun onStart() {
                try {
                    startRecording()
                    viewDataBinding!!.llInputMain.visibility = View.INVISIBLE
                    viewDataBinding!!.recordButton.visibility = View.GONE
                    Log.e("RecordView:::", "onStart")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onCancel() {
                //On Swipe To Cancel
                try {
                    cancelRecording()
                    Log.e("RecordView:::", "onCancel")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onFinish(recordTime: Long, limitReached: Boolean) {
                //Stop Recording..
                try {
                    // mediaRecorder is null when startRecording could not prepare or start, so
                    // nothing is sent in that case.
                    if (mediaRecorder != null) {
                        stopRecording()
                    }
                    viewDataBinding!!.llInputMain.visibility = View.VISIBLE
                    viewDataBinding!!.recordButton.visibility = View.VISIBLE
                    //limitReached to determine if the Record was finished when time limit reached.
                    Log.e("RecordView:::", "onFinish")
                    Log.e("RecordTime:::", recordTime.toString())
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onLessThanSecond() {
                //When the record time is less than One Second
                viewDataBinding!!.llInputMain.visibility = View.VISIBLE
                viewDataBinding!!.recordButton.visibility = View.VISIBLE
                // A recording shorter than one second is deleted rather than sent.
                cancelRecording()
                Log.e("RecordView:::", "onLessThanSecond")
            }
        })

        // Restores the input row once the swipe-to-cancel basket animation has ended.
        viewDataBinding!!.recordView.setOnBasketAnimationEndListener {
            Log.e("RecordView", "Basket Animation Finished")

            viewDataBinding!!.llInputMain.visibility = View.VISIBLE
            viewDataBinding!!.recordButton.visibility = View.VISIBLE
        }


        // Second, manual recording path. Pressing starts the recording and the timer row,
        // releasing stops and sends, and dragging left slides and fades slideText until the
        // recording is cancelled. Returning true consumes every event, so ACTION_MOVE and
        // ACTION_UP keep arriving.
        viewDataBinding!!.ivRecord.setOnTouchListener { v, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                    startRecordingTimer()
                }
                MotionEvent.ACTION_UP -> {
                    stopRecordingTimer()
                    if (mediaRecorder != null) {
                        stopRecording()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // motionEvent.x is relative to ivRecord, so a drag to the left gives negative
                    // values. Once it passes -distCanMove (100 until the first measurement), the
                    // recording is cancelled.
                    var x = motionEvent.x
                    if (x < -distCanMove) {
                        cancelRecording()
                    }
                    // Converts x into the parent's coordinates before it is compared with
                    // slideText's position.
                    x += ViewProxy.getX(viewDataBinding!!.ivRecord)
                    val params = slideText?.layoutParams as LinearLayout.LayoutParams
                    if (startedDraggingX != -1f) {
                        // Example: with startedDraggingX at 300 and x at 260, dist is -40, so the
                        // margin becomes 30 - 40 = -10. With distCanMove at 80, alpha is 1 - 40/80
                        // = 0.5.
                        val dist = (x - startedDraggingX)
                        params.leftMargin = dp(30f) + dist.toInt()
                        slideText!!.layoutParams = params
                        var alpha = 1.0f + dist / distCanMove
                        // Clamped to the range 0..1, so a drag right of the start or beyond
                        // distCanMove cannot push alpha out of range.
                        if (alpha > 1) {
                            alpha = 1f
                        } else if (alpha < 0) {
                            alpha = 0f
                        }
                        ViewProxy.setAlpha(slideText!!, alpha)
                    }
                    // Dragging counts as started once the finger comes within 30 of slideText's
                    // right edge. The first such point is latched, and distCanMove is measured at
                    // that moment.
                    if (x <= ViewProxy.getX(slideText!!) + slideText!!.width + dp(30f)) {
                        if (startedDraggingX == -1f) {
                            startedDraggingX = x
                            // Half of the row width left after slideText and 48, capped at 80.
                            // Example: a 400 row with a 200 slideText gives (400 - 200 - 48) / 2 =
                            // 76. A 500 row gives 126, which is capped to 80, and a zero or
                            // negative result also becomes 80.
                            distCanMove =
                                ((viewDataBinding!!.llRecordingView.measuredWidth - slideText!!.measuredWidth - dp(
                                    48f)) / 2.0f)
                            if (distCanMove <= 0) {
                                distCanMove = dp(80f).toFloat()
                            } else if (distCanMove > dp(80f)) {
                                distCanMove = dp(80f).toFloat()
                            }
                        }
                    }
                    // Moving back right past the start snaps slideText home at full opacity. It
                    // also unlatches startedDraggingX, so the next drag to the left measures
                    // again.
                    if (params.leftMargin > dp(30f)) {
                        params.leftMargin = dp(30f)
                        slideText!!.layoutParams = params
                        ViewProxy.setAlpha(slideText!!, 1f)
                        startedDraggingX = -1f
                    }
                }

            }

            true
        }

        viewDataBinding!!.etMessage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Send is dimmed to 0.4 and disabled whenever the trimmed text is empty, matching
                // the starting state that setAdapters sets.
                if (viewDataBinding!!.etMessage.text.toString().trim { it <= ' ' }.isEmpty()) {
                    viewDataBinding!!.ivSend.alpha = 0.4f
                    viewDataBinding!!.ivSend.isEnabled = false
                } else {
                    viewDataBinding!!.ivSend.alpha = 1f
                    viewDataBinding!!.ivSend.isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // When the list's bottom edge moves up, for example because the keyboard opened, scroll to
        // the last item after 100 ms so the new layout has settled first.
        viewDataBinding!!.rvMessages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                viewDataBinding!!.rvMessages.postDelayed(
                    { viewDataBinding!!.rvMessages.scrollToPosition(viewDataBinding!!.rvMessages.adapter!!.itemCount - 1) },
                    100
                )
            }
        }
    }


    /**
     * Non-null only between a successful start and its stop or cancel; onFinish, ACTION_UP and
     * onStop test it before stopping.
     */
    var mediaRecorder: MediaRecorder? = null
    var random: Random? = null
    /**
     * True only after start() succeeded. stopRecording calls stop() only in that case, because
     * stopping a recorder that never started throws.
     */
    var isPlaying: Boolean = false
    /**
     * Output file of the current recording, which stopRecording sends or cancelRecording deletes.
     */
    var audioFile: File? = null
    val RequestPermissionCode = 1

    /**
     * Creates a folder under external storage's Documents directory if needed, picks a random UUID
     * file name and sets up a microphone recorder that writes AAC in an MPEG-4 container. audioDir
     * is built from an absolute directory, so the path and absolutePath used by the two SDK
     * branches name the same file.
     */
    private fun startRecording() {
        try {
            random = Random()
            val homeDir = Environment.getExternalStorageDirectory()
            val audioDir = File(homeDir.toString() + "/" + Environment.DIRECTORY_DOCUMENTS + "/AlroVik")
            val fileName = UUID.randomUUID().toString() + ".mp3"
            if (!audioDir.exists()) {
                audioDir.mkdirs()
            }

            audioFile = File(audioDir, fileName)
            mediaRecorder = MediaRecorder()
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaRecorder!!.setOutputFile(audioFile!!.path)
            } else {
                mediaRecorder!!.setOutputFile(audioFile!!.absolutePath)
            }

            // A recorder that cannot prepare or start (e.g. its file cannot be written) is
            // released and cleared, so nothing is sent for it.
            try {
                mediaRecorder!!.prepare()
                mediaRecorder!!.start()
                isPlaying = true
            } catch (e1: IllegalStateException) {
                e1.printStackTrace()
                mediaRecorder!!.release()
                mediaRecorder = null
            } catch (e: IOException) {
                e.printStackTrace()
                mediaRecorder!!.release()
                mediaRecorder = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Requests storage writing and audio recording together under RequestPermissionCode;
     * onRequestPermissionsResult reads the two grants in this order.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(requireActivity(),
            arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO),
            RequestPermissionCode)
    }

    /**
     * stop() is called only when recording really started. Then the recorder is released,
     * audioFile is sent as type "2" and the recorder is cleared. Any exception aborts the
     * remaining steps, the send included.
     */
    private fun stopRecording() {
        try {
            if (isPlaying) {
                mediaRecorder!!.stop()
            }
            mediaRecorder!!.release()
            sendMessage(null, File(audioFile!!.path),"2")
            mediaRecorder = null
            isPlaying = false
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Always resets the timer row, even when no recorder is active, so it also serves as the UI
     * reset for the touch path.
     */
    private fun cancelRecording() {
        if (mediaRecorder != null) {
            try {
                // stop() throws when almost no audio has been recorded; the recorder is released
                // and its file deleted all the same.
                runCatching { mediaRecorder!!.stop() }
                mediaRecorder!!.release()
                mediaRecorder = null
                if (audioFile!!.exists()) {
                    audioFile!!.delete()
                }
                println("Recoding Cancelled")
            } catch (ex: Exception) {

            }
        }
        stopRecordingTimer()
    }

    /**
     * -1 means no drag has been latched yet.
     */
    private var startedDraggingX = -1f
    /**
     * Starting cancel distance, replaced by the measured value once a drag is latched.
     */
    private var distCanMove = dp(100f).toFloat()
    /**
     * Rounds value up to an Int using a factor of 1; for example, dp(30f) is 30 and dp(48.5f) is
     * 49.
     */
    fun dp(value: Float): Int {
        return Math.ceil((1 * value).toDouble()).toInt()
    }

    /**
     * True only when both storage writing and audio recording are granted, checked against the
     * SDK's application context.
     */
    fun checkPermission(): Boolean {
        val result: Int = ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result1: Int = ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(),
            Manifest.permission.RECORD_AUDIO)
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
    }

    /**
     * CAMERA is the only entry on either side of the API 33 split, so requiredPermissions returns
     * the same content on every version.
     */
    private val storge_permissions = arrayOf(
        Manifest.permission.CAMERA,
    )


    var storge_permissions_33 = arrayOf(
        Manifest.permission.CAMERA,
    )

    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) storge_permissions_33 else storge_permissions
    }


    /**
     * Returns true only when nothing in requiredPermissions is denied. If any denied permission
     * needs a rationale, a dialog is shown whose ALLOW button requests all the denied ones;
     * otherwise the denied ones are requested directly. Both of those paths return false and
     * continue in onRequestPermissionsResult under PERMISSION_CODE_STORAGE.
     */
    private fun checkGallaryPermission(): Boolean {
        val array_permissions = ArrayList<String>()
        val array_rationale = ArrayList<String>()

        val permission: Array<String> = requiredPermissions()

        for (p in permission) {
            if (ActivityCompat.checkSelfPermission(requireActivity(),
                    p) == PackageManager.PERMISSION_DENIED
            ) {
                array_permissions.add(p)
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                        p)
                ) {
                    array_rationale.add(p)
                }
            }
        }

        if (array_rationale.size > 0) {
            AlertDialog.Builder(getActivity())
                .setTitle("Storage permission required")
                .setMessage("To access your photo we required storage permission, Please allow to continue.")
                .setPositiveButton("ALLOW") { _, _ ->
                    requestPermissions(array_permissions.toTypedArray(),
                        Constants.PERMISSION_CODE_STORAGE)
                }
                .setNegativeButton("DENY") { dialog, _ -> dialog.dismiss() }
                .create()
                .show()

            return false
        } else if (array_permissions.size > 0) {
            requestPermissions(array_permissions.toTypedArray(), Constants.PERMISSION_CODE_STORAGE)
            return false
        }
        return true
    }


    /**
     * Fades ivRecordingStatus from opaque to clear over 500 ms and back, forever, which gives a
     * one-second blink cycle.
     */
    private fun blinkRecording() {
        var anim: Animation = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 500 //You can manage the blinking time with this parameter

        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        viewDataBinding!!.ivRecordingStatus.startAnimation(anim)
    }

    /**
     * Inverse of startRecordingTimer: shows the input row and record button again, hides the
     * recording row and freezes the chronometer.
     */
    private fun stopRecordingTimer() {
        viewDataBinding!!.llInputMain.visibility = View.VISIBLE
        viewDataBinding!!.recordButton.visibility = View.VISIBLE
        viewDataBinding!!.llRecordingView.visibility = View.GONE
        viewDataBinding!!.chronometer.stop()
    }

    /**
     * Resets the chronometer base to the current time, so each recording counts up from zero.
     */
    private fun startRecordingTimer() {
        viewDataBinding!!.llInputMain.visibility = View.GONE
        viewDataBinding!!.recordButton.visibility = View.GONE
        viewDataBinding!!.llRecordingView.visibility = View.VISIBLE
        viewDataBinding!!.tvRecordingTime.text = "Recording "
        viewDataBinding!!.chronometer.base = SystemClock.elapsedRealtime()
        viewDataBinding!!.chronometer.start()

    }

    /**
     * Returns silently when MediaStore refuses the insert. cameraUri is set only when a uri
     * exists, and takePictureLauncher depends on that.
     */
    private fun openCamera() {
        val uri = createImageUri() ?: return
        cameraUri = uri
        takePictureLauncher.launch(cameraUri)
    }

    /**
     * Inserts a MediaStore image row named after the current time in milliseconds and returns its
     * uri for the camera to write into. Returns null when the insert fails.
     */
    private fun createImageUri(): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        return requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues)
    }

    /**
     * On success, the photo at cameraUri is copied into a local file and sent as type "1"; a
     * cancelled capture sends nothing. Like pickMedia, it is registered at construction.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                userImageFile = FileUtil.from(requireActivity(), cameraUri)
                if (userImageFile!!.exists()) {
                    sendMessage(null, userImageFile, "1")
                }
            }
        }

    /**
     * Offers camera, gallery or cancel. Each choice is matched by its label text, so changing a
     * label also means changing its comparison.
     */
    private fun pickImage() {
        val items = arrayOf<CharSequence>("Take Photo", "Choose from Gallery", "Cancel")

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setItems(items) { dialog, item ->
            if (items[item] == "Take Photo") {
                openCamera()
            } else if (items[item] == "Choose from Gallery") {
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else if (items[item] == "Cancel") {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Legacy capture path. It runs only if some app can handle ACTION_IMAGE_CAPTURE: it creates a
     * file, shares it through FileProvider and starts the camera for CODE_CAMERA_PICKER, after
     * which onActivityResult reads currentPhotoPath. Nothing is launched if the file cannot be
     * created.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

            }
            photoFile?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.alrovik.theblackhourse.fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(
                    takePictureIntent,
                    Constants.CODE_CAMERA_PICKER
                )
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG in the app's external Pictures folder and stores its
     * path in currentPhotoPath for onActivityResult.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Binds ChatAdapter to feed and sets the send button's disabled starting state. It also takes
     * over the back key, so it must run after the view exists.
     */
    private fun setAdapters() {
        chatAdapter = ChatAdapter(
            feed, object : RecyclerViewItemClickListener{
                override fun onItemClick(position: Int, data: Any?) {}
            }, intentRestaurantLogo
        )
        viewDataBinding!!.rvMessages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        viewDataBinding!!.rvMessages.adapter = chatAdapter
        // The cast requires ChatAdapter to implement StickyHeaderInterface; the Dategroup rows in
        // feed act as the sticky headers.
        viewDataBinding!!.rvMessages.addItemDecoration(StickHeaderItemDecoration(chatAdapter as StickHeaderItemDecoration.StickyHeaderInterface))

        viewDataBinding!!.ivSend.alpha = 0.4f
        viewDataBinding!!.ivSend.isEnabled = false
        // The root view must be focusable and focused to receive the back key through
        // setOnKeyListener.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (OrderPlace) {
                    try {
                        // A navigation failure, such as the action not being valid from the
                        // current destination, is ignored.
                        findNavController().navigate(RestaurantChatDirections.actionResChatToHome())
                    } catch (e: java.lang.Exception) {

                    }
                } else {
                    requireActivity().onBackPressed()
                }

                return@setOnKeyListener true
            }
            false
        }
    }
    /**
     * Builds the history request. A null lastMsgId asks for everything with nopaginate, while
     * polling also passes last_id, the newest id shown so far.
     */
    private fun getAllMessages(lastMsgId: String?) {

        val map = HashMap<String, String>()
        map.put("user_id", myPreferences.loggedInUserDetails?.id.toString())
        map.put("restaurant_id", intentRestaurantId!!)
        map.put("admin", "0")
        map.put("nopaginate", "1")
        if (lastMsgId != null) {
            map.put("last_id", lastMsgId)
        }

        restaurantChatViewModel.executeGetAllMessages(map)
    }


    override fun setupObserver() {
        // The same LiveData serves the first fetch and every poll; autoRefresh tells them apart.
        restaurantChatViewModel.lvGetAllMessages.observe(this) { resource: Resource<ArrayList<Message>> ->

            when (resource.status) {
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog!!.dismiss()
                        }
                    }
                    // Only the first fetch shows the no-internet notice; failed polls stay silent.
                    if (!autoRefresh) {
                        if (!CommonFunctions.isConnected(activity)) {
                            noInternet(activity)
                        }
                    }
                }
                Status.LOADING -> {
                    if (firstTime) {
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                progressDialog!!.show()
                            }
                        }
                    }
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog!!.dismiss()
                        }
                    }
                    messagesFetched = true
                    firstTime = false


                    // Every successful fetch adds its batch to allMessages, which setupAdapter or
                    // the canned-message path then shows.
                    oldMessages.clear()
                    oldMessages.addAll(resource.data!!)
                    allMessages.addAll(oldMessages)
                    // The first message's image_url, or null while the chat is still empty.
                    multiMediaPath = allMessages.firstOrNull()?.image_url

                    // On the first fetch with an order, the canned message is sent instead of
                    // building the list. setDataAfterSendMessage then rebuilds feed from
                    // allMessages.
                    if (!autoRefresh && orderHistory != null) {
                        file = null
                        sendMessage("Hi, I've had an issue with my order. Order ${orderHistory!!.order_number}, ${
                            CommonFunctions.formatTimestampZulu(orderHistory!!.created,
                                "EEE dd MMM")
                        }. Please help resolve this issue",
                            file,
                            "0")
                        orderHistory = null
                    } else {
                        setupAdapter()
                    }

                    // Only the first fetch arms polling; every later run re-posts itself.
                    if (!autoRefresh) {
                        setAutoFetch()
                    }
                }
            }

        }

        restaurantChatViewModel.lvSendMessages.observe(this){ resource: Resource<Message> ->
            when (resource.status) {
                Status.LOADING -> {
                    // type is never set, so it is always null and this branch never
                    // runs. sendMessage shows the progress dialog for voice notes itself.
                    if (type == "2") {
                        if (activity != null && progressDialog != null) {
                            requireActivity().runOnUiThread {
                                progressDialog!!.show()
                            }
                        }
                    }
                }
                Status.ERROR -> {
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                    // Send errors show the resource's message as a toast, plus the no-internet
                    // notice when offline.
                    resource.message.showToast(requireActivity())
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog!!.dismiss()
                        }
                    }
                    setDataAfterSendMessage(resource.data!!)
                }

            }

        }

    }

    /**
     * Runs on each successful send, with the Message delivered through lvSendMessages.
     */
    private fun setDataAfterSendMessage(message: Message) {
        // Added to feed before the rebuild check. setupAdapter clears feed anyway, so for the
        // canned path only the copy in allMessages matters.
        feed.add(message)
        allMessages.add(message)
        // The canned order message arrives before the feed has been grouped, so the whole feed is
        // rebuilt. Other sends are appended straight to feed, after the existing date groups; all
        // are kept in allMessages, so the next rebuild keeps them.
        if (this.message != null && this.message!!.contains("Hi, I've had an issue with my order.")) {
            setupAdapter()
        } else {
            chatAdapter!!.notifyDataSetChanged()
            // Scrolls to the newly added last row.
            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
        }
        // Refers to the fragment-level file field, which the canned-message path sets to null, and
        // not to the file just sent.
        file?.let {
            if (it.exists()) {
                it.delete()
            }
        }

    }

    /**
     * Type codes as the callers use them: "0" text, "1" image, "2" voice note. Text requires a
     * non-null message (!!); other types send an empty message and attach file. Voice notes show
     * the progress dialog here, before the request starts. The result arrives on lvSendMessages.
     */
    private fun sendMessage(message: String?, file: File?, type: String) {
        if (type == "2") {
            if (activity != null && progressDialog != null) {
                requireActivity().runOnUiThread {
                    progressDialog!!.show()
                }
            }
        }
        val body = HashMap<String, String>()
        if (type.equals("0", true)) {
            this.message = message
            body.put("message", message!!)
        } else {
            this.message = message
            body.put("message", "")
        }

        body.put("customer_id", myPreferences.loggedInUserDetails?.id.toString())
        body.put("order_id", intentOrderId!!)
        body.put("restaurant_id", intentRestaurantId!!)
        body.put("admin", "0")

        body.put("status", "1")
        body.put("is_attach", type)
        // The file is passed only for attachments and is null for text; the ids come from the same
        // fields that body uses.
        restaurantChatViewModel.executeSendMessages(
            myPreferences.loggedInUserDetails?.id.toString(),
            intentOrderId!!,
            intentRestaurantId!!,
            "0",
            if (type.equals("0", true)) message!! else "",
            type,
            "1",
            if (type.equals("0", true)) null else file)
    }

    /**
     * Rebuilds feed from allMessages: each distinct day title appears in first-seen order,
     * followed by that day's messages in allMessages order. Example: messages from Mon, Mon and
     * Tue give [Dategroup(Mon), m1, m2, Dategroup(Tue), m3]. Days are compared by their formatted
     * title, and the cost grows with days times messages.
     */
    private fun setupAdapter() {
        val dateTitles = ArrayList<String>()
        feed.clear()
        for (message in allMessages) {
            val dateTitle = CommonFunctions.formatTimestampZulu(message.created, "EEE dd MMM, yyyy")
            if (!dateTitles.contains(dateTitle)) {
                dateTitles.add(dateTitle)
                println(dateTitle)
            }
        }

        for (dateTitle in dateTitles) {
            feed.add(Dategroup(dateTitle))
            for (message in allMessages) {
                val messageDate =
                    CommonFunctions.formatTimestampZulu(message.created, "EEE dd MMM, yyyy")
                if (messageDate == dateTitle) {
                    feed.add(message)
                }
            }
        }
        chatAdapter?.notifyDataSetChanged()

        // Scrolling is skipped for an empty list, where index -1 would not be a valid position.
        if (feed.size != 0) {
            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
        }
    }

    /**
     * Posts one run in 5 s, and that run re-posts itself. Each extra call starts another chain,
     * until removeCallbacks clears every pending run.
     */
    private fun setAutoFetch() {
        handler.postDelayed(runnable, 5000)
    }

    /**
     * A Handler created without a Looper binds to the looper of the thread constructing the
     * fragment, and runnable runs on that thread.
     */
    var handler: Handler = Handler()

    // Polls for messages newer than the last one shown, every 5 seconds
    var runnable: Runnable = object : Runnable {
        override fun run() {
            // Keeps the id of the last Message in feed whose id is non-zero. Example: a feed of
            // [Dategroup, #5, #9, #0] yields "9". If no message qualifies, lastMsgId stays null
            // and the full history is requested.
            var lastMsgId: String? = null
            for (msg in feed) {
                if (msg is Message) {
                    if (msg.id != 0) {
                        lastMsgId = msg.id.toString()
                    }
                }
            }
            // Marks this fetch and every later one as polls before the request starts.
            autoRefresh = true
            getAllMessages(lastMsgId)

            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Handles the legacy intent flows. CODE_IMAGE_PICKER copies the returned uri to a file,
     * CODE_CAMERA_PICKER processes the photo written by dispatchTakePictureIntent, and
     * PERMISSION_CODE_STORAGE takes the SELECTED_PHOTOS extra. A resulting file that exists is
     * sent as type "1".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CHOOSE IMAGE FROM GALLERY
        if (requestCode == Constants.CODE_IMAGE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val uri = data.data
                try {
                    userImageFile = FileUtil.from(requireActivity(), uri!!)
                    if (userImageFile != null) {
                        if (userImageFile!!.exists()) {
                            sendMessage(null, userImageFile, "1")
                        }
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        if (requestCode == Constants.CODE_CAMERA_PICKER) {
            // Adds the photo to the gallery, decodes it, and has FileUtil save a scaled version
            // from it.
            FileUtil.refreshGallery(requireActivity(), currentPhotoPath)
            val myBitmap = BitmapFactory.decodeFile(currentPhotoPath)
            userImageFile = FileUtil.saveScaledPhotoToFile(activity,
                myBitmap,
                currentPhotoPath)
            if (userImageFile != null) {
                if (userImageFile!!.exists()) {
                    sendMessage(null, userImageFile, "1")
                }
            }
        }

        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val photos: ArrayList<Uri>? = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (photos != null && photos.size > 0) {

                    val selectedUris = ArrayList<Uri>(photos)
                    // Only the first selected photo is sent.
                    fileUri = selectedUris[0]

                    // getPath resolves the uri to a file path through MediaStore's DATA column
                    // before Application.createAndSaveFile produces the file to send.
                    userImageFile = Application.createAndSaveFile(java.io.File(getPath(fileUri)))
                    if (userImageFile != null) {
                        if (userImageFile!!.exists()) {
                            sendMessage(null, userImageFile, "1")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query returns no cursor. It
     * requires a non-null uri (!!).
     */
    fun getPath(uri: Uri?): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = requireActivity().contentResolver.query(uri!!, projection, null, null, null)
            ?: return null
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s = cursor.getString(column_index)
        cursor.close()
        return s
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RequestPermissionCode -> if (grantResults.isNotEmpty()) {
                // The indices follow requestPermission's order: storage first, then recording.
                val permissionToStore = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val permissionToRecord = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (!(permissionToRecord && permissionToStore)) {
                    "Permissions denied".showToast(requireActivity())
                }
            }
            Constants.PERMISSION_CODE_STORAGE -> {
                val array_permissions = ArrayList<String>()
                val array_rationale = ArrayList<String>()

                // Re-checks each requested permission. Denied with a rationale counts as a plain
                // denial; denied without one means Android will not ask again, which only Settings
                // can undo.
                for (p in permissions) {
                    if (ActivityCompat.checkSelfPermission(requireActivity(),
                            p) == PackageManager.PERMISSION_DENIED
                    ) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                                p)
                        ) {
                            array_rationale.add(p)
                        } else {
                            array_permissions.add(p)
                        }
                    }
                }

                // If everything is now granted, the picker reopens, so the user does not have to
                // tap the camera icon again.
                if (array_permissions.size == 0 && array_rationale.size == 0) {
                    pickImage()
                } else if (array_permissions.size > 0) {
                    AlertDialog.Builder(getActivity())
                        .setTitle("Some permissions required")
                        .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW") { _, _ ->
                            val intent = Intent()
                            // Opens this app's details screen in system Settings, where the
                            // permission can be granted by hand.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", requireActivity().packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        .setNegativeButton("DENY") { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                } else {
                    "Permission denied".showToast(requireActivity())
                }
            }
            else -> {}
        }


    }

    /**
     * Restarts polling once the history has been fetched, because onStop removed it. Also
     * registers broadcastReceiver, when present, for local "pushNotification" broadcasts; onStop
     * unregisters it.
     */
    override fun onResume() {
        if (messagesFetched) {
            setAutoFetch()
        }
        super.onResume()
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(broadcastReceiver!!, IntentFilter("pushNotification"))
        }
    }

    override fun onStop() {
        try {
            // Removing the runnable stops the polling chain, because each run re-posts itself.
            // A recorder that fails to stop (no sound yet) does not keep the rest, super.onStop
            // included, from running.
            handler.removeCallbacks(runnable)
            if (mediaRecorder != null)
                runCatching { mediaRecorder!!.stop() }
            if (activity != null && broadcastReceiver != null) {
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                    broadcastReceiver!!)
            }
            super.onStop()
        } catch (ex: Exception) {

        }
    }

}
