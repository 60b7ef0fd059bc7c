/*
 * Lists purchases, binding each one through PurchaseViewHolder and passing row taps to an optional
 * callback with the tapped position and purchase. updateData empties the backing list, copies in
 * the new items and redraws every row.
 */
package com.torvomex.nuevoyo.views.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.Purchase
import com.torvomex.nuevoyo.views.base.BaseInterface

class PurchaseAdapter(
    private val list: MutableList<Purchase>,
	private val callback: BaseInterface.BaseInterfaceAdapter?
	) : RecyclerView.Adapter<PurchaseViewHolder>()
{
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder
	{
		val view = LayoutInflater.from(parent.context)
		    .inflate(R.layout.item_purchase, parent, false)
		
		return PurchaseViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int)
	{
		val purchase = list[position]
		
		holder.bind(purchase)
		// If the row has no container view, no tap listener is set, and with a null callback taps
		// do nothing.
		holder.llContainer?.setOnClickListener { callback?.onItemClick(position, purchase) }
	}
	
	fun updateData(data: List<Purchase>)
	{
		list.clear()
		list.addAll(data)
		this.notifyDataSetChanged()
	}
	
	override fun getItemCount(): Int = list.size
	
}
