/*
 * Shows instruction messages as chips whose selected state lives on each DefaultInstructions item.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** Instruction chips: a tap toggles the chip's isSelected and hands the whole list to [listener]. */
class DefaultInstructionsAdapter(
    private val list: ArrayList<DefaultInstructions>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<DefaultInstructionsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvInstruction: TextView = view.findViewById(R.id.tvInstruction)
    }

    /**
     * Count follows the shared list; toggles change items in place, never its size.
     */
    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_instruction, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        holder.tvInstruction.text = item.message
        // isSelected drives the view's selected state, resynced on every bind so recycled chips
        // match their item.
        holder.tvInstruction.isSelected = item.isSelected
        holder.tvInstruction.setOnClickListener {
            // Flip, redraw this chip, then report: the listener receives the whole list, so it can
            // read every chip's state, not just this one.
            item.isSelected = !item.isSelected
            notifyItemChanged(holder.bindingAdapterPosition)
            listener.onItemClick(holder.bindingAdapterPosition, list)
        }
    }
}
