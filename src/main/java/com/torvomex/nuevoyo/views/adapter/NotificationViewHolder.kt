/*
 * Reuses the purchase row's views for a notification. The title goes in the name field, the
 * description in the presentation field, and the chain and discount fields are hidden. Views are
 * looked up once in init, and a null notification leaves the row untouched.
 */
package com.torvomex.nuevoyo.views.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.Notification

class NotificationViewHolder(v: View) : RecyclerView.ViewHolder(v)
{
	private var tvName: TextView
	private var tvPresentation: TextView
	private var tvChain: TextView
	private var tvDiscount: TextView
	var llContainer: LinearLayout
	
	init
	{
		tvName = itemView.findViewById(R.id.med_name)
		tvPresentation = itemView.findViewById(R.id.presentation)
		tvChain = itemView.findViewById(R.id.chain)
		tvDiscount = itemView.findViewById(R.id.discount)
		llContainer = itemView.findViewById(R.id.item_container)
	}
	
	fun bind(notification: Notification?)
	{
		notification?.let {
			tvName.text = it.title
			tvPresentation.text = it.description
			tvChain.visibility = View.GONE
			tvDiscount.visibility = View.GONE
		}
	}
}
