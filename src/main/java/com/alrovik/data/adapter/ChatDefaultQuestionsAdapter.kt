/*
 * Lists a question's sub-options as text rows and reports the tapped one with its position.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.ChatSubQuestion
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The options of a support-chat question; a tap hands the option to the listener. */
class ChatDefaultQuestionsAdapter(
    private val questions: ArrayList<ChatSubQuestion>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<ChatDefaultQuestionsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvQuestion: TextView = itemView.findViewById(R.id.tvQuestion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_question, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val question = questions[position]
        holder.tvQuestion.text = question.question
        // The position is read when tapped, not when bound, so it stays right after the list
        // shifts; it is NO_POSITION if the row has left the adapter.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, question) }
    }

    /**
     * Row count follows the list passed in; the adapter itself never changes it.
     */
    override fun getItemCount() = questions.size
}
