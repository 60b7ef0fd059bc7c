/*
 * Fills one purchase row with the item name, presentation and connection name, and formats the
 * discount into the next_discount string. Each view is nullable, so a view missing from the
 * inflated layout is skipped instead of failing. A null purchase leaves the row unchanged.
 */
package com.torvomex.nuevoyo.views.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.models.Purchase

class PurchaseViewHolder(v: View) : RecyclerView.ViewHolder(v)
{
	private var tvName: TextView? = null
	private var tvPresentation: TextView? = null
	private var tvChain: TextView? = null
	private var tvDiscount: TextView? = null
	var llContainer: LinearLayout? = null
	
	init
	{
		tvName = itemView.findViewById(R.id.med_name)
		tvPresentation = itemView.findViewById(R.id.presentation)
		tvChain = itemView.findViewById(R.id.chain)
		tvDiscount = itemView.findViewById(R.id.discount)
		llContainer = itemView.findViewById(R.id.item_container)
	}
	
	fun bind(purchase: Purchase?)
	{
		purchase?.let {
			tvName?.text = it.itemname
			tvPresentation?.text = it.presentation
			tvChain?.text = it.connectionname
			// The discount is passed as the format argument that fills the placeholder in
			// next_discount.
			tvDiscount?.text = itemView.context.getString(R.string.next_discount, it.discount)
		}
	}
}
