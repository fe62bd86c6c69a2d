/*
 * Binds each ProfileMenu's title and icon resource into a row and reports taps with the tapped
 * menu entry.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.ProfileMenu
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The profile menu's rows; a tap hands the row's [ProfileMenu] to the listener. */
class ProfileMenuAdapter(
    private val profileMenus: ArrayList<ProfileMenu>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<ProfileMenuAdapter.MenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile_menu, parent, false))

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val menu = profileMenus[position]
        holder.tvTitle.text = menu.title
        holder.ivIcon.setImageResource(menu.icon)
        // The position is read at tap time, so it stays correct if rows move after binding.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, menu) }
    }

    override fun getItemCount(): Int = profileMenus.size

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    }
}
