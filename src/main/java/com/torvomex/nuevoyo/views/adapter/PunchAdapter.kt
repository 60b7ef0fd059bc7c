/*
 * Shows a row of punch labels and colors the first punchNumber of them, leaving the rest in the
 * plain color. onBindViewHolder uses the context saved in onCreateViewHolder, so it depends on a
 * holder having been created before any bind.
 */
package com.torvomex.nuevoyo.views.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R

class PunchAdapter(
    private val list: MutableList<String>,
    private val punchNumber: Int
) : RecyclerView.Adapter<PunchViewHolder>()
{
	private lateinit var context: Context
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PunchViewHolder
	{
		val view = LayoutInflater.from(parent.context)
		    .inflate(R.layout.item_punch, parent, false)
		
		context = parent.context
		
		Log.d("enter", "oncreateView of adapter, context: $context")
		return PunchViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: PunchViewHolder, position: Int)
	{
		val punchItem = list[position]
		var colored: Boolean = false
		
		// Positions start at zero, so with punchNumber 3, positions 0, 1 and 2 are colored and
		// position 3 is not.
		if (position + 1 <= punchNumber) colored = true
		
		holder.bind(punchItem, colored, context)
		holder.llContainer.setOnClickListener {
		}
	}
	
	fun updateData(data: List<String>)
	{
		list.clear()
		list.addAll(data)
		this.notifyDataSetChanged()
	}
	
	override fun getItemCount(): Int = list.size
	
}
