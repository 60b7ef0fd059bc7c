/*
 * Shows purchase history entries, inflating one row layout per holder and leaving the filling of
 * fields to HistoryViewHolder. updateData swaps the list contents and redraws every row.
 */
package com.torvomex.nuevoyo.views.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.PurchaseDetail

class HistoryPurchaseAdapter(private val list: MutableList<PurchaseDetail>) : RecyclerView.Adapter<HistoryViewHolder>()
{
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder
	{
		val view = LayoutInflater.from(parent.context)
		    .inflate(R.layout.item_history_purchase, parent, false)
		
		Log.d("enter", "oncreateView of adapter for HistoryPurchaseAdapter")
		return HistoryViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) =
		holder.bind(list[position])
	
	
	/**
	 * The list given to the constructor is cleared and refilled in place, so the caller's list
	 * changes too, and empty data leaves no rows.
	 */
	fun updateData(data: List<PurchaseDetail>)
	{
		list.clear()
		list.addAll(data)
		this.notifyDataSetChanged()
	}
	
	override fun getItemCount(): Int = list.size
	
}
