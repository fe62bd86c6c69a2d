/*
 * Runs a support chat screen: it loads the chat history through the view model, groups it by day
 * into one mixed feed that ChatAdapter renders, and sends text, photos and voice recordings back.
 * Every server answer arrives through the LiveData observers in setupObserver, and each one
 * decides the next request. A history load leads to the opening general question, and that
 * question's success starts a ten-second polling loop; a send may lead to a follow-up message, the
 * order list or order questions. Tapped question options and orders set msg and nextPageQuestions
 * before sending, and the send observer reads them to choose what to append. Photos come from the
 * camera, the system photo picker or older activity results; recordings come from MediaRecorder
 * and are written to a file that is sent when the press ends.
 */
package com.alrovik.ui.alrovik_chat

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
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
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.devlomi.record_view.OnRecordListener
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.CommonFunctions.Companion.isConnected
import com.alrovik.common.Constants.Companion.CODE_CAMERA_PICKER
import com.alrovik.common.Constants.Companion.CODE_IMAGE_PICKER
import com.alrovik.common.Constants.Companion.PERMISSION_CODE_STORAGE
import com.alrovik.common.FileUtil
import com.alrovik.common.StickHeaderItemDecoration
import com.alrovik.data.adapter.ChatAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.ChatMainQuestion
import com.alrovik.data.model.ChatMiniOrderSnippet
import com.alrovik.data.model.ChatOrder
import com.alrovik.data.model.ChatSubQuestion
import com.alrovik.data.model.Dategroup
import com.alrovik.data.model.Message
import com.alrovik.databinding.FragmentAlrovikChatWindowBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators.isNullOrEmpty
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
 * Hilt injects this fragment through the generated Hilt_AlrovikChat base, which passes the binding
 * and view-model types on to BaseFragment.
 */
@AndroidEntryPoint(BaseFragment::class)
class AlrovikChat :
    Hilt_AlrovikChat<FragmentAlrovikChatWindowBinding, AlrovikChatViewModels>(),
    AlrovikChatNavigator {
    /**
     * Created in setupUI over feed; the click handler and several observer branches use it with
     * !!.
     */
    private var chatAdapter: ChatAdapter? = null
    /**
     * Holds only the latest history response; it is cleared and refilled on each successful load.
     */
    private val oldMessages = ArrayList<Message>()
    /**
     * The running history, unique by message id, from which setupAdapter rebuilds feed. Loads,
     * sends and the general question append to it, and it is cleared only while a selectedMsg is
     * pending.
     */
    private val allMessages = ArrayList<Message>()
    /**
     * Options from the last general-question answer; index 0 gives the opening message text and
     * the card offered after the first typed message.
     */
    private val chatMainQuestions = ArrayList<ChatMainQuestion>()
    /**
     * Every row the adapter shows, in order: Dategroup headers, Message rows, ChatMainQuestion
     * cards and ChatMiniOrderSnippet lists. setupAdapter clears and refills it from allMessages,
     * so cards added straight into it last only until the next rebuild.
     */
    private val feed = ArrayList<Any>()
    /**
     * Read only by the send observer, which deletes the file it points to; sendMessage's file
     * parameter is a separate value.
     */
    private var file: File? = null
    private var intentRestaurantId: String? = null
    private var lastMsgId: String? = null
    /**
     * Follow-up set by a question tap before sending. The send observer either shows it or, when
     * its order_help flag is set, asks for the order list. Every other send path clears it first.
     */
    private var msg: Message? = null
    /**
     * A follow-up waiting to be placed at the end of feed. While it is set, polling pauses, the
     * next load asks for the full history without last_id and rebuilds allMessages, and
     * setupAdapter consumes it.
     */
    private var selectedMsg: Message? = null
    /**
     * Non-empty only after an order tap; the send observer then fetches order questions.
     */
    private var nextPageQuestions: String? = null
    /**
     * Turns true once feed holds a server message with a non-zero id, or once a send succeeds;
     * after that, history answers stop asking for the general question.
     */
    private var autoRefresh = false
    /**
     * Set by the first typed send's answer, after the question card was offered; later typed sends
     * no longer set shouldShow.
     */
    private var messageSent = false
    /**
     * True between the first typed send and its answer; it makes the send observer take its
     * first-message branch.
     */
    private var shouldShow = false

    /**
     * Set once the order list snippet is added; after that, a send reloads history only when a
     * follow-up is pending in selectedMsg.
     */
    private var isOrderHelp = false
    var audioFile: File? = null
    /**
     * Non-null from startRecording until a stop or cancel releases it; a failed prepare or start
     * clears it at once.
     */
    var mediaRecorder: MediaRecorder? = null
    /**
     * True only after start() succeeded, so stopRecording calls stop() only on a started recorder.
     */
    var isPlaying = false
    var random: Random? = null
    /**
     * Request code for requestPermission; onRequestPermissionsResult matches it and reads the
     * results in that request's order.
     */
    val RequestPermissionCode = 1



    private val alrovikChatViewModels: AlrovikChatViewModels by viewModels()

    /**
     * Read from the order_place argument; it decides whether back opens home or runs the
     * activity's normal back handling.
     */
    private var OrderPlace = false

    private val miniOrders = ArrayList<ChatOrder>()

    /**
     * Chooses the permission set for the running SDK level, split at API 33; both arrays hold only
     * CAMERA.
     */
    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            storge_permissions_33
        else
            storge_permissions
    }

    /**
     * Registered as a field initializer, because the activity result API needs launchers
     * registered while the fragment is being created. A null uri means the user backed out. Unlike
     * the onActivityResult paths, msg and nextPageQuestions are not cleared here, so a pending
     * value still steers the send observer.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Handle the selected image URI
            userImageFile = FileUtil.from(requireActivity(), uri)
            if (userImageFile!!.exists()) {
                sendMessage(null, null, userImageFile, "1")
            }
            Log.d("PhotoPicker", "Selected URI: $uri")
        } else {
            Log.d("PhotoPicker", "No media selected")
        }
    }

    var fileUri: Uri? = null

    /**
     * Set in openCamera just before the launcher starts and read by the capture callback, so that
     * callback relies on openCamera having run.
     */
    private lateinit var cameraUri: Uri

    /**
     * TakePicture writes the photo into cameraUri and reports only a success flag, so the file is
     * read back from that URI.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // Image captured successfully, handle the cameraUri
            userImageFile = FileUtil.from(requireActivity(), cameraUri)
            if (userImageFile!!.exists()) {
                sendMessage(null, null, userImageFile, "1")
            }

        }
    }

    override fun getBindingVariable(): Int {
        return 48
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_alrovik_chat_window
    }

    override fun getViewModel(): AlrovikChatViewModels {
        // The navigator is set each time the base class asks for the view model, so callbacks
        // reach this fragment.
        alrovikChatViewModels.setNavigator(this)
        return alrovikChatViewModels
    }


    override fun setupUI() {
        // requireArguments throws when the fragment has no argument bundle; order_place is
        // optional inside it.
        if (requireArguments() != null) {
            if (requireArguments().containsKey("order_place"))
                OrderPlace = requireArguments().getBoolean("order_place")
        }
        // Send starts dimmed and disabled; the TextWatcher in setListeners enables it once trimmed
        // text exists.
        viewDataBinding!!.ivSend.alpha = 0.4F
        viewDataBinding!!.ivSend.isEnabled = false
        // The root view has to be focusable and focused for its key listener to receive the back
        // key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        // Back is handled on ACTION_UP and consumed by returning true; the DOWN event returns
        // false and passes through.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
            ) {

                if (OrderPlace) {
                    try {
                        // Navigation errors, such as the current destination lacking this action,
                        // are swallowed, so back then does nothing.
                        findNavController().navigate(AlrovikChatDirections.actionAlrovikChatToHome())
                    } catch (_: Exception) {

                    }
                } else {
                    requireActivity().onBackPressed()
                }
                true
            } else {
                false
            }
        }
        chatAdapter =
            ChatAdapter(feed, object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    if(data is ChatSubQuestion){
                        // The tapped option's card is dropped from the feed before the choice is
                        // sent (position is the option's place within its card).
                        feed.removeAll { it is ChatMainQuestion && it.questions!!.contains(data) }
                        chatAdapter!!.notifyDataSetChanged()
                        // A sub option queues its first sub-question as the follow-up, sends the
                        // option's own text as the user's message and shows the input again.
                        if (data.type.equals("sub", true)) {
                            msg = Message(
                                data.sub_question?.get(0)?.question,
                                myPreferences.getLoggedInUserDetails()?.id!!,
                                1
                            )
                            nextPageQuestions = null
                            sendMessage(null, data.question, null, "0")
                            toggleInputLayout(true)
                        } else if (data.type.equals("order_help", true)) {
                            // An order-help option queues a Message for the send observer, which
                            // reads msg.order_help to fetch the order list instead of showing the
                            // follow-up.
                            msg = Message(
                                true,
                                data.question,
                                myPreferences.getLoggedInUserDetails()?.id!!,
                                0,
                                CommonFunctions.formatMili(
                                    System.currentTimeMillis(),
                                    "yyyy-MM-dd'T'hh:mm:ssZ"
                                )
                            )
                            nextPageQuestions = null
                            sendMessage(null, data.question, null, "0")
                            toggleInputLayout(true)
                        }
                    }else{
                        if (data is ChatOrder) {
                            // Tapping an order drops the snippet that holds it and sends the order
                            // id with an "Order #… from …" label; restaurant must be non-null.
                            // nextPageQuestions makes the send observer fetch order questions
                            // next.
                            feed.removeAll { it is ChatMiniOrderSnippet && it.orders.contains(data) }
                            chatAdapter!!.notifyDataSetChanged()
                            msg = null
                            nextPageQuestions = "chat-order-question"
                            sendMessage(
                                data.id, "Order #" + data.order_number + " from " + data.restaurant!!.restaurant_name, null,"0"
                            )
                        }
                    }
                }
            })




        viewDataBinding!!.rvMessages.apply {
            // Not reversed, so the newest row is last, which is why updates scroll to feed.size -
            // 1.
            layoutManager = LinearLayoutManager(this@AlrovikChat.context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(StickHeaderItemDecoration(chatAdapter!!))
            adapter = chatAdapter
        }

        // The first load has no last_id and fetches the whole history; its answer leads to the
        // general question and then to polling.
        getAllMessages(null)
        setListeners()
    }


    var userImageFile: File? = null

    var handler: Handler = Handler()
    /**
     * Polling loop: it takes the id of the last Message in feed with a non-zero id, asks only for
     * newer rows and re-posts itself every 10 000 ms until onDestroy removes it. Example: feed ids
     * 0, 12, 15, 0 give last_id 15. With no such message, last_id is left out.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            var lastMessageId: String? = null
            for (item in feed) {
                if(item is Message){
                    if (item.id != 0) {
                        lastMessageId = item.id.toString()
                        autoRefresh = true
                    }
                }
            }
            // Skipped while a follow-up is pending, since that load must ask for the full history;
            // the loop keeps re-posting anyway.
            if(selectedMsg==null)
                getAllMessages(lastMessageId)
            handler.postDelayed(this, 10000)
        }
    }

    private fun setListeners() {

        with(viewDataBinding!!) {
            blinkRecording()
            // Text is trimmed before sending. On the first send, when messageSent is false,
            // shouldShow is also set so its answer adds the question card and hides the input.
            ivSend.setOnClickListener {
                if (!isNullOrEmpty(etMessage.text.toString())) {
                    var trimmedString = etMessage.text.toString()

                    trimmedString = trimmedString.trim()
                    if (trimmedString.length > 0) {
                        if (messageSent) {
                            msg = null
                            nextPageQuestions = null
                            sendMessage(null, etMessage.text.toString().trim(), null, "0")
                        } else {
                            shouldShow = true
                            msg = null
                            nextPageQuestions = null
                            sendMessage(null, etMessage.text.toString().trim(), null, "0")
                        }
                        // Clearing the box fires the TextWatcher, which disables send again.
                        etMessage.setText("")
                    }
                }
            }

            ivCamera.setOnClickListener {
                if (checkGallaryPermission()) {
                    pickImage()
                }
            }


            // Links the library's record button to its record view, so gestures on the button
            // drive the record view's listener.
            recordButton.setRecordView(recordView);

            try {
                // Returning false blocks this recording. A missing RECORD_AUDIO grant is requested
                // with code 0, so this press does not record and a later one can; below API 23
                // there are no runtime grants.
                recordView.setRecordPermissionHandler {
                    val permissionGranted: Boolean = Build.VERSION.SDK_INT < 23 ||
                            ContextCompat.checkSelfPermission(
                                requireActivity(), Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                    if (!permissionGranted) {
                        ActivityCompat.requestPermissions(
                            requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO), 0
                        )
                    }
                    return@setRecordPermissionHandler permissionGranted
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Slide-to-record callbacks: onStart records and hides the text input, onFinish sends
            // the file, and cancel or a press under a second deletes it.
            recordView.setOnRecordListener(object : OnRecordListener {
                override fun onStart() {
                    try {
                        startRecording()
                        llInputMain.visibility = View.INVISIBLE
                        recordButton.visibility = View.GONE
                        Log.e("RecordView:::", "onStart")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {
                    try {
                        cancelRecording()
                        Log.e("RecordView:::", "onCancel")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFinish(recordTime: Long, limitReached: Boolean) {
                    try {
                        // The recording is sent only if a recorder survived startRecording.
                        if (mediaRecorder != null) {
                            stopRecording()
                        }
                        llInputMain.visibility = View.VISIBLE
                        recordButton.visibility = View.VISIBLE
                        Log.e("RecordView:::", "onFinish")
                        Log.e("RecordTime:::", recordTime.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onLessThanSecond() {
                    try {
                        llInputMain.visibility = View.VISIBLE
                        recordButton.visibility = View.VISIBLE
                        cancelRecording()
                        Log.e("RecordView:::", "onLessThanSecond")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

            // The text input comes back once the cancel basket animation ends.
            recordView.setOnBasketAnimationEndListener {
                Log.e("RecordView", "Basket Animation Finished")
                llInputMain.visibility = View.VISIBLE
            }

            // Press-and-hold on ivRecord records while held: DOWN starts the recorder and
            // chronometer, and UP stops both and sends. Returning true consumes every event, so
            // this view receives the matching UP.
            ivRecord.setOnTouchListener { view, motionEvent ->
                when (motionEvent.getAction()) {
                    MotionEvent.ACTION_DOWN ->{
                        startRecording()

                        startRecordingTimer()

                    }
                    MotionEvent.ACTION_UP ->{
                        stopRecordingTimer()
                        // stopRecording is skipped when no recorder is held: the press never
                        // created one, or prepare or start failed and it was let go.
                        if (mediaRecorder != null) {
                            stopRecording()
                        }
                    }

                }
                true
            }


            etMessage.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                // The send button follows whether the trimmed text is empty, so whitespace-only
                // input keeps it disabled.
                override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                    var trimmedString = etMessage.text.toString()

                    trimmedString = trimmedString.trim()
                    if (trimmedString.length == 0) {
                        ivSend.alpha = 0.4F
                        ivSend.isEnabled = false
                    } else {
                        ivSend.alpha = 1.0F
                        ivSend.isEnabled = true
                    }
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            rvMessages.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (bottom < oldBottom) {
                    rvMessages.postDelayed(
                        Runnable {
                            rvMessages.scrollToPosition(rvMessages.adapter!!.itemCount - 1)
                        },
                        100
                    )
                }
            }
        }
    }

    private fun startRecordingTimer() {
        with(viewDataBinding!!) {
            this.llInputMain.visibility = View.GONE
            this.recordButton.visibility = View.GONE
            this.llRecordingView.visibility = View.VISIBLE
            this.tvRecordingTime.setText("Recording ")
            // The base is set to the current elapsed realtime so the chronometer shows zero at the
            // start.
            this.chronometer.base = SystemClock.elapsedRealtime()
            this.chronometer.start()
        }
    }

    /**
     * stop() runs only when start() succeeded, and release() follows. msg and nextPageQuestions
     * are cleared so the send observer adds no follow-up; the file then goes out as type 2. If any
     * step throws, the recorder field is not cleared.
     */
    private fun stopRecording() {
        try {
            if (isPlaying) {
                mediaRecorder!!.stop()
            }
            mediaRecorder!!.release()

            msg = null
            nextPageQuestions = null
            sendMessage(null, null, File(audioFile!!.path), "2")
            mediaRecorder = null
            isPlaying = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopRecordingTimer() {
        with(viewDataBinding!!) {
            this.llInputMain.visibility = View.VISIBLE
            this.recordButton.visibility = View.VISIBLE
            this.llRecordingView.visibility = View.GONE
            this.chronometer.stop()
        }
    }

    private fun cancelRecording() {
        // Without an active recorder, only the recording UI is reset. stop() fails when cancelling
        // right after starting (no sound yet); the recorder is released and its file deleted all
        // the same.
        if(mediaRecorder!=null) {
            try {
                mediaRecorder!!.apply {
                    runCatching { stop() }
                    release()
                }

                mediaRecorder = null
                if (audioFile!!.exists()) {
                    audioFile!!.delete()
                }
                println("Recoding Cancelled")
            }catch (_:Exception){

            }
        }
        stopRecordingTimer()
    }

    /**
     * A new recorder writes to a UUID-named file under the shared Documents/AlroVik folder, which
     * is created when missing. MediaRecorder needs this call order: audio source, output format,
     * encoder, output file, then prepare and start. Any other exception is printed and recording
     * silently does not begin.
     */
    private fun startRecording() {
        try {
            random = Random()

            mediaRecorder = MediaRecorder()
            val external = Environment.getExternalStorageDirectory()
            val path = File(
                external.toString() + "/" + Environment.DIRECTORY_DOCUMENTS + "/AlroVik"
            )
            val fileName: String = "${UUID.randomUUID().toString()}.mp3"

            if (!path.exists()) {
                path.mkdirs()
            }
            audioFile = File(path, fileName)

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
                // Only set once start() has returned, so a failed start leaves stop() uncalled
                // later.
                isPlaying = true
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                mediaRecorder!!.release()
                mediaRecorder = null
            } catch (e: IOException) {
                e.printStackTrace()
                mediaRecorder!!.release()
                mediaRecorder = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for storage and microphone in one request; onRequestPermissionsResult reads index 0 as
     * storage and index 1 as microphone, matching this array's order.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
            ),
            RequestPermissionCode
        )
    }

    /**
     * True only when both storage and microphone are granted.
     */
    fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val result1 = ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.RECORD_AUDIO
        )
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
    }


    private fun openCamera() {
        // If MediaStore returns no URI, the camera is not opened.
        val imageUri = createImageUri() ?: return
        cameraUri = imageUri
        takePictureLauncher.launch(cameraUri)
    }

    /**
     * Inserts an empty MediaStore image row named by the current millisecond time, which the
     * camera app fills with the JPEG. The resolver returns null when the insert fails.
     */
    private fun createImageUri(): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return requireActivity().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
    }

    private fun pickImage() {
        val options = arrayOf<CharSequence>("Take Photo", "Choose from Gallery", "Cancel")
        val builder = AlertDialog.Builder(requireActivity())
        // The choice is matched by its label text, so a label changed in options has to be changed
        // in its branch too.
        builder.setItems(options) { dialog, which ->
            when {
                options[which] == "Take Photo" -> {
                    openCamera()
                }

                options[which] == "Choose from Gallery" -> {
                    // Launch the photo picker and let the user choose only images.
                    pickMedia.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }

                options[which] == "Cancel" -> {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    var currentPhotoPath: String? = null
    /**
     * Camera flow through a FileProvider file: nothing happens without a camera app or a created
     * file. The result returns to onActivityResult under CODE_CAMERA_PICKER, which reads
     * currentPhotoPath.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(requireActivity().packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // The authority has to match a FileProvider declared for the app, or getUriForFile
                // throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.alrovik.theblackhourse.fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, CODE_CAMERA_PICKER)
            }
        }
    }

    /**
     * Collects the required permissions that are still denied, and separately those for which
     * Android says to show a rationale (kept in blockedPermissions). A rationale case gets an
     * explaining dialog first, whose ALLOW requests the denied set; otherwise the denied set is
     * requested directly.
     */
    private fun checkGallaryPermission(): Boolean {
        var granted = false
        val deniedPermissions = java.util.ArrayList<String>()
        val blockedPermissions = java.util.ArrayList<String>()
        for (permission in requiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(), permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                deniedPermissions.add(permission)
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(), permission
                    )
                ) {
                    blockedPermissions.add(permission)
                }
            }
        }
        if (blockedPermissions.size > 0) {

            android.app.AlertDialog.Builder(activity).setTitle("Storage permission required")
                .setMessage("To access your photo we required storage permission, Please allow to continue.")
                .setPositiveButton(
                    "ALLOW"
                ) { _,_ ->
                    requestPermissions(
                        deniedPermissions.toTypedArray(), PERMISSION_CODE_STORAGE
                    )

                }.setNegativeButton(
                    "DENY"
                ) { dialog, which ->

                    dialog.dismiss()

                }.create().show()
        } else if (deniedPermissions.size > 0) {

            // Fragment.requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult under PERMISSION_CODE_STORAGE, which reopens the picker
            // when all is granted.
            requestPermissions(deniedPermissions.toTypedArray(), PERMISSION_CODE_STORAGE)
        } else {
            granted = true
        }
        // False whenever a request or dialog is pending; the picker then opens from the result
        // callback, not from the caller.
        return granted
    }

    /**
     * Alpha fades from 1 to 0 over 500 ms and then reverses, so the recording icon blinks once a
     * second without end.
     */
    private fun blinkRecording() {
        val anim: Animation = AlphaAnimation(1.0f, 0.0f) // Change alpha from fully visible to invisible

        anim.setDuration(500); // duration - half a second

        anim.setInterpolator(LinearInterpolator());

        anim.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely

        anim.setRepeatMode(Animation.REVERSE);
        viewDataBinding!!.ivRecordingStatus.startAnimation(anim)
    }

    /**
     * Read by the send observer's LOADING branch to decide on a progress dialog; sendMessage's
     * type parameter is a different variable and does not set it.
     */
    private var type: String? = null

    /**
     * Callers pass type 0 for text, 1 for an image and 2 for a recording. Text needs a non-null
     * message because of message!!, while attachments send an empty message plus the file. The map
     * is only logged, and orderId goes only into it.
     */
    private fun sendMessage(orderId: String?, message: String?, file: File?, type: String) {
        var map = HashMap<String, String>()
        if (type.equals("0", true)) {
            map.put("message", message!!)
        } else {
            map.put("message", "")
        }



        map.put("user_id", myPreferences.getLoggedInUserDetails()?.id.toString())
        if (!isNullOrEmpty(orderId)) {
            map.put("order_id", orderId!!)
        }
        map.put("admin", "0")
        map.put("status", "1")
        map.put("is_attach", type)


        // The answer arrives at lvSendMessagesToAlrovik; the file is passed only for attachment
        // types.
        alrovikChatViewModels.executeSendMessagesToAlrovik(
            myPreferences.getLoggedInUserDetails()?.id.toString(),
            "0",
            if (!type.equals("0", true)) "" else message,
            type, "1",
            if (!type.equals("0", true)) file else null
        )

        Log.e("Send Message Params:::", Gson().toJson(map))
    }


    private fun toggleInputLayout(show: Boolean) {
        if (show) {
            viewDataBinding!!.llInput.visibility = View.VISIBLE
            viewDataBinding!!.recordButton.visibility = View.VISIBLE
        } else {
            viewDataBinding!!.llInput.visibility = View.GONE
            viewDataBinding!!.recordButton.visibility = View.GONE
        }
    }

    /**
     * The lastMsgId parameter shadows the field of the same name. last_id is sent only when an id
     * is given and no follow-up is pending; otherwise the server is asked for the full history.
     */
    private fun getAllMessages(lastMsgId: String?) {
        var map = HashMap<String, String>()
        map.put("user_id", myPreferences.getLoggedInUserDetails()?.id.toString())
        map.put("restuarant_id", myPreferences.getCurrentRestaurantDetail()?.id.toString())
        map.put("admin", "0")
        map.put("nopaginate", "1")
        if (selectedMsg == null && lastMsgId != null) {
            map.put("last_id", lastMsgId)
        }

        alrovikChatViewModels.executeGetAllChat(map)
    }

    /**
     * True until the general question arrives; it gates the progress dialogs and the empty-history
     * rule.
     */
    private var firstTime = true

    override fun setupObserver() {
        alrovikChatViewModels.lvGetAllChat.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                    try {
                        oldMessages.clear()
                        oldMessages.addAll(it.data!!)
                        // An empty answer to a poll changes nothing, while an empty first load
                        // (a new chat) still goes on to the general question.
                        if (oldMessages.isEmpty() && !firstTime) return@observe
                        // Taken from the first row of each response; with no row, the null-safe
                        // chain yields the string "null".
                        chatAdapter?.image_path = oldMessages.firstOrNull()?.image_url.toString()
                        // With a pending selectedMsg the history is rebuilt from scratch.
                        // Otherwise the messages not yet held are appended: a poll's rows after
                        // last_id, or, after a send, what the whole history adds to the feed.
                        if (selectedMsg != null) {
                            allMessages.clear()


                        }
                        // Keeps only rows whose id is not already held. Example: held ids 5, 6 and
                        // answer ids 6, 7 append just 7; after a clear, every answer row is taken.
                        allMessages.addAll(oldMessages.filter { old -> allMessages.none { it.id == old.id } })
                        setupAdapter()
                        // Until autoRefresh turns true, each history answer also asks for the
                        // general question.
                        if(!autoRefresh)
                            getGernaralQuestionMessages("chat-general-question")

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Status.LOADING -> {
                    // The progress dialog appears only for the first load, not for polls.
                    if (firstTime && activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.show()
                        }
                    }
                }

                Status.ERROR -> {
                   // A failed first load still asks for the general question, so the chat opens
                   // with it.
                   if(firstTime && !autoRefresh)
                       getGernaralQuestionMessages("chat-general-question")
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        }

        alrovikChatViewModels.lvGetGeneralQuestion.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                    try {
                        firstTime = false
                        chatMainQuestions.clear()
                        chatMainQuestions.addAll(it.data!!)
                        // Builds the opening bot message from the first option, stamped with the
                        // current time, appends it to the history and starts polling. An empty
                        // answer throws at index 0 and is caught, and polling then does not start.
                        var msg = Message(
                            chatMainQuestions[0].question,
                            myPreferences.getLoggedInUserDetails()?.id!!,
                            1,
                            CommonFunctions.formatMili(
                                System.currentTimeMillis(),
                                "yyyy-MM-dd'T'hh:mm:ss.SSSSSS'Z'"
                            )
                        )
                        allMessages.add(msg)

                        setupAdapter()
                        setAutoFetch()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Status.LOADING -> {
                    if (firstTime && activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.show()
                        }
                    }
                }

                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        }

        alrovikChatViewModels.lvSendMessagesToAlrovik.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                    try {
                        // The server's copy of the sent message goes into both lists, so it
                        // survives the next rebuild of feed.
                        feed.add(it.data!!)
                        allMessages.add(it.data!!)

                        // First typed send: the input is hidden, the question card offered, and
                        // the method returns before any reload, so setupAdapter does not clear the
                        // card right away.
                        if (shouldShow) {
                            toggleInputLayout(false)
                            if (chatMainQuestions.size > 0)
                                feed.add(chatMainQuestions[0])
                            chatAdapter!!.notifyDataSetChanged()
                            messageSent = true
                            CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etMessage)
                            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
                            shouldShow = false
                            return@observe
                        }

                        // A pending follow-up: order help fetches the order list; otherwise the
                        // follow-up is shown now and kept in selectedMsg so the next rebuild
                        // appends it after the history.
                        if (msg != null) {
                            if (msg!!.order_help) {
                                getMiniOrders()

                            } else {
                                feed.add(msg!!)
                                selectedMsg = msg
                            }

                        }
                        // Reload rules: before the order list exists, reload unless the order list
                        // was just requested; after it exists, reload only for a pending
                        // follow-up. Each reload asks without last_id.
                        autoRefresh = true
                        if (!isOrderHelp) {
                            if (msg == null) {
                                getAllMessages(null)
                            }else if (!msg!!.order_help) {
                                getAllMessages(null)
                            }
                        }else if(selectedMsg!=null) {
                            getAllMessages(null)
                        }
                        // This is the fragment's file field, not the file passed to sendMessage.
                        if (file?.exists() == true) {
                            file?.delete()
                        }

                        chatAdapter!!.notifyDataSetChanged()
                        if (feed.size > 0)
                            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)

                        // Only an order tap sets nextPageQuestions, so order questions follow that
                        // send.
                        if (!isNullOrEmpty(nextPageQuestions)) {
                            getOrderQuestionMessages()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Status.LOADING -> {
                    // Checks the type field, so a recording's progress dialog shows only if that
                    // field holds "2".
                    if (type.equals("2") && activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.show()
                        }
                    }
                }

                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        }

        alrovikChatViewModels.lvGetMiniOrders.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {

                    try {
                        miniOrders.clear()
                        // The order list is replaced, then one snippet carrying it is appended to
                        // feed, and isOrderHelp switches on.
                        miniOrders.addAll(it.data!!.miniOrders)
                        feed.add(
                            ChatMiniOrderSnippet(
                                "Hello, Please select your order for which you seek support",
                                miniOrders
                            )
                        )
                        isOrderHelp = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The redraw and scroll run even when parsing failed.
                    chatAdapter!!.notifyDataSetChanged()
                    if (feed.size > 0)
                        viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
                }

                Status.ERROR -> {
                    // Only offline failures are reported; other errors leave the feed unchanged.
                    if (!isConnected(activity))
                        noInternet(activity as Activity)
                }
            }
        }



        alrovikChatViewModels.lvGetOrderQuestion.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        var chatOrderQuestions = it.data!!
                        // Only the first returned question card is shown, marked forOrder; an
                        // empty answer throws at index 0 and is caught.
                        chatOrderQuestions[0].forOrder = true
                        feed.add(chatOrderQuestions[0])
                        chatAdapter!!.notifyDataSetChanged()
                        if (feed.size > 0)
                            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    chatAdapter!!.notifyDataSetChanged()
                    if (feed.size > 0)
                        viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
                }

                Status.ERROR -> {
                    if (!isConnected(activity))
                        noInternet(activity as Activity)
                }
            }
        }
    }

    /**
     * The answer arrives at lvGetOrderQuestion.
     */
    private fun getOrderQuestionMessages() {
        alrovikChatViewModels.executeOrderQuestion(
            myPreferences.getLoggedInUserDetails()?.id.toString(),
            "1"
        )
    }

    /**
     * The answer arrives at lvGetMiniOrders.
     */
    private fun getMiniOrders() {
        alrovikChatViewModels.executeGetMiniOrders(
            myPreferences.getLoggedInUserDetails()?.id.toString(),
            "3",
            "1"
        )
    }

    private fun setAutoFetch() {
        // The first poll comes 10 000 ms after the general question loads; the runnable then
        // re-posts itself.
        handler.postDelayed(runnable, 10000)
    }

    override fun onDestroy() {
        // The polling loop re-posts itself, so it is ended with the screen.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    /**
     * The answer arrives at lvGetGeneralQuestion; page names the question set, such as
     * chat-general-question.
     */
    private fun getGernaralQuestionMessages(page: String) {
        alrovikChatViewModels.executeGetGeneralQuestion(
            page, myPreferences.getLoggedInUserDetails()?.id.toString(),
        )
    }

    /**
     * Rebuilds feed from allMessages in two passes: it first collects the distinct day labels in
     * first-seen order, then adds each day's header followed by that day's messages in list order.
     * Example: messages m1 on day A, m2 on day B, m3 on day A give A, m1, m3, B, m2. Question
     * cards and snippets already in feed are dropped.
     */
    private fun setupAdapter() {
        val dates: MutableList<String> = ArrayList()
        feed.clear()
        for (mess: Message in allMessages) {
            val date: String =
                CommonFunctions.formatTimestampZulu(mess.created, "EEE dd MMM, yyyy")
            if (!dates.contains(date)) {
                dates.add(date)
            }
        }

        for (date: String in dates.toTypedArray()) {
            feed.add(Dategroup(date))

            for (message: Message in allMessages) {
                val day: String = CommonFunctions.formatTimestampZulu(
                    message.created,
                    "EEE dd MMM, yyyy"
                )
                if (day.equals(date)) feed.add(message)
            }
        }

        // The pending follow-up goes after every dated group and is then cleared; it is not in
        // allMessages, so later rebuilds show it only if the history holds it.
        if (selectedMsg != null) {
            feed.add(selectedMsg!!)
            selectedMsg = null
        }

        chatAdapter?.run {
            notifyDataSetChanged()
        }
        // The progress dialog closes and the list scrolls only when some row exists.
        if (feed.size > 0) {
            if (activity != null) {
                requireActivity().runOnUiThread {
                    progressDialog.dismiss()
                }
            }

            viewDataBinding!!.rvMessages.scrollToPosition(feed.size - 1)
        }
    }


    /**
     * Creates a uniquely named JPEG in the app's external pictures folder and remembers its path
     * for the CODE_CAMERA_PICKER result. createTempFile inserts random characters between prefix
     * and suffix, and uses the default temp folder if the directory is null.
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
     * Used from API 33 up by requiredPermissions.
     */
    var storge_permissions_33 = arrayOf(
        Manifest.permission.CAMERA
    )


    /**
     * Used below API 33 by requiredPermissions.
     */
    private val storge_permissions = arrayOf(
        Manifest.permission.CAMERA
    )

    /**
     * Handles both request codes. For the storage-and-microphone request, a denial of either shows
     * a toast. For the picker request, it sorts what is still denied and picks the next step.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        if (requestCode == RequestPermissionCode) {
            if (grantResults.size > 0) {
                // Index 0 and index 1 follow requestPermission's array order: storage, then
                // microphone.
                val StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (!StoragePermission || !RecordPermission) {
                    showToast("Permissions denied", requireActivity())
                }
            }
        } else if (requestCode == PERMISSION_CODE_STORAGE) {
            val deniedPermissions = java.util.ArrayList<String>()
            val blockedPermissions = java.util.ArrayList<String>()
            // Still-denied permissions with a rationale can be asked again (deniedPermissions);
            // those without one go to blockedPermissions, the split used here for permanent
            // denials.
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        requireActivity(), permission
                    ) == PackageManager.PERMISSION_DENIED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(), permission
                        )
                    ) {
                        deniedPermissions.add(permission)
                    } else {
                        blockedPermissions.add(permission)
                    }
                }
            }
            // Everything granted, so the photo source dialog opens as the user first asked.
            if (blockedPermissions.size == 0 && deniedPermissions.size == 0) {
                pickImage()
            } else if (blockedPermissions.size > 0) {
                // Blocked permissions can only be granted in system settings, so ALLOW opens this
                // app's details screen.
                val dialogBuilder = android.app.AlertDialog.Builder(activity).setTitle("Some permissions required")
                    .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                    .setPositiveButton(
                        "ALLOW"
                    ) { _,_ ->
                        val intent =
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts(
                            "package", requireActivity().getPackageName(), null
                        )
                        intent.data = uri
                        startActivity(intent)
                    }.setNegativeButton(
                        "DENY"
                    ) { dialog, which -> dialog.dismiss() }

                dialogBuilder.create().show()
            } else {
                showToast("Permission denied", requireActivity())
            }

        }
    }

    /**
     * Handles three result codes: a gallery pick, the FileProvider camera capture, and a picker
     * that returns SELECTED_PHOTOS. Each turns the result into a File and sends it as type 1 if it
     * exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_IMAGE_PICKER) {
            if (resultCode == RESULT_OK) {
                if (data == null) return
                // Only IOException is caught here; msg and nextPageQuestions are cleared so the
                // send adds no follow-up.
                try {
                    msg = null
                    nextPageQuestions = null
                    userImageFile = FileUtil.from(requireActivity(), data.data!!)
                    if (userImageFile != null && userImageFile!!.exists()) {
                        sendMessage(null, null, userImageFile, "1")
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        if (requestCode == CODE_CAMERA_PICKER) {
            // Runs whatever the resultCode is, reading the path set by createImageFile; the scaled
            // copy is the file that gets sent.
            FileUtil.refreshGallery(requireActivity(), currentPhotoPath)
            val originalPhotoBitmap: Bitmap = BitmapFactory.decodeFile(currentPhotoPath)
            userImageFile =
                FileUtil.saveScaledPhotoToFile(activity, originalPhotoBitmap, currentPhotoPath)
            if (userImageFile != null && userImageFile!!.exists()) {
                sendMessage(null, null, userImageFile, "1")
            }

        }

        if (requestCode == PERMISSION_CODE_STORAGE) {
            if (resultCode == RESULT_OK && data != null) {
                // Only the first returned URI is used; getPath resolves it to a file path before
                // Application.createAndSaveFile.
                val list = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (list != null && list.size > 0) {
                    fileUri = list[0]
                    msg = null
                    nextPageQuestions = null
                    userImageFile = Application.createAndSaveFile(File(getPath(fileUri)))
                    if (userImageFile != null && userImageFile!!.exists()) {
                        sendMessage(null, null, userImageFile, "1")
                    }
                }
            }
        }
    }

    /**
     * Reads the DATA column of the first row for the URI and returns null when the query gives no
     * cursor; uri has to be non-null because of uri!!.
     */
    fun getPath(uri: Uri?): String? {
        val projection =
            arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor =
            requireActivity().getContentResolver().query(uri!!, projection, null, null, null)
                ?: return null
        val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s: String? = cursor.getString(column_index)
        cursor.close()
        return s
    }
}
