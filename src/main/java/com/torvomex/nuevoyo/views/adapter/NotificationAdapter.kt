/*
 * Lists notifications using the purchase row layout and binds each one through
 * NotificationViewHolder. Row taps go to an optional callback with the position and the item.
 * updateData replaces the backing list contents and redraws all rows.
 */
package com.torvomex.nuevoyo.views.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.Notification
import com.torvomex.nuevoyo.views.base.BaseInterface

class NotificationAdapter(
	private val list: MutableList<Notification>,
	private val callback: BaseInterface.BaseInterfaceAdapter?
) : RecyclerView.Adapter<NotificationViewHolder>()
{
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder
	{
		val view = LayoutInflater.from(parent.context)
		    .inflate(R.layout.item_purchase, parent, false)
		
		return NotificationViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: NotificationViewHolder, position: Int)
	{
		val notification = list[position]
		
		holder.bind(notification)
		// The listener captures the position at bind time, and with a null callback taps do
		// nothing.
		holder.llContainer.setOnClickListener { callback?.onItemClick(position, notification) }
	}
	
	fun updateData(data: List<Notification>)
	{
		list.clear()
		list.addAll(data)
		this.notifyDataSetChanged()
	}
	
	override fun getItemCount(): Int = list.size
	
}
