/*
 * Holds one history row's name and date views, looked up once when the holder is created, and
 * writes a purchase's name and date into them. A null purchase keeps the row's previous text.
 */
package com.torvomex.nuevoyo.views.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.PurchaseDetail

class HistoryViewHolder(v: View) : RecyclerView.ViewHolder(v)
{
	private var tvName: TextView
	private var tvDate: TextView
	var llContainer: LinearLayout
	
	init
	{
		tvName = itemView.findViewById(R.id.tv_name)
		tvDate = itemView.findViewById(R.id.tv_date)
		llContainer = itemView.findViewById(R.id.item_container)
	}
	
	fun bind(historyPurchase: PurchaseDetail?)
	{
		historyPurchase?.let {
			tvName.text = it.name
			tvDate.text = it.date
		}
	}
}
