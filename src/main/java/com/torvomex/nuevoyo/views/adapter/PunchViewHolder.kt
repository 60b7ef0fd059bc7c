/*
 * Holds one punch label and its container. The label is painted navy when marked colored and light
 * gray otherwise, so a recycled row always gets its color reset. A null label leaves the view as
 * it was.
 */
package com.torvomex.nuevoyo.views.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R

class PunchViewHolder(v: View) : RecyclerView.ViewHolder(v)
{
	private var tvItemPunch: TextView
	var llContainer: LinearLayout
	
	init
	{
		tvItemPunch = itemView.findViewById(R.id.tv_item_punch)
		llContainer = itemView.findViewById(R.id.punch_container)
		
	}
	
	fun bind(punchItem: String?, isColored: Boolean, context: Context)
	{
		
		punchItem?.let {
			tvItemPunch.text = it
			if (isColored) tvItemPunch.setBackgroundColor(context.getResources().getColor(R.color.colorBlueNavy))
			else tvItemPunch.setBackgroundColor(context.getResources().getColor(R.color.colorGrayLight))
		}
	}
}
