/*
 * Looks up the restaurant chat's views when built. These are the message list, the text input with
 * its send and camera icons, and the voice-recording parts: RecordButton and RecordView from the
 * record_view library, plus a recording row with a chronometer, a time text, a status icon and a
 * slide hint.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.restaurant_chat.RestaurantChatViewModel
import com.devlomi.record_view.RecordButton
import com.devlomi.record_view.RecordView

/** The chat window; its clicks are the screen's own (the view model has none to join). */
class FragmentRestaurantChatWindowBinding(root: View) : ViewDataBinding(root) {
    val rvMessages: RecyclerView = root.findViewById(R.id.rvMessages)
    val etMessage: EditText = root.findViewById(R.id.etMessage)
    val ivSend: ImageView = root.findViewById(R.id.ivSend)
    val ivCamera: ImageView = root.findViewById(R.id.ivCamera)
    val recordButton: RecordButton = root.findViewById(R.id.recordButton)
    val recordView: RecordView = root.findViewById(R.id.recordView)
    val llInputMain: LinearLayout = root.findViewById(R.id.llInputMain)
    val ivRecord: ImageView = root.findViewById(R.id.ivRecord)
    val llRecordingView: LinearLayout = root.findViewById(R.id.llRecordingView)
    val tvRecordingTime: TextView = root.findViewById(R.id.tvRecordingTime)
    val chronometer: Chronometer = root.findViewById(R.id.chronometer)
    val ivRecordingStatus: ImageView = root.findViewById(R.id.ivRecordingStatus)
    val slideText: TextView = root.findViewById(R.id.slideText)

    /**
     * True only for id 38 paired with a RestaurantChatViewModel; a null value or any other type
     * returns false rather than throwing, and the value is never stored.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 38 && value is RestaurantChatViewModel
}
