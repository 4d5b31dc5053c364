/*
 * RecyclerView adapter that shows one row per menu id and reports a tap as that row's id. Every
 * row inflates the activity_main layout, and bind puts a click listener on the whole row view that
 * passes the bound id to the listener given to the adapter.
 */
package com.belrezo.spotishare.features.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrezo.spotishare.R
import java.util.ArrayList

class MenuAdapter (private var menu_ids:ArrayList<Int>, private val clickListener: (Int) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.activity_main, parent, false)
        return MainHolder(v)
    }
    override fun getItemCount(): Int {
        return menu_ids.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only MainHolder is bound, and it is the only holder onCreateViewHolder creates.
        when(viewHolder){
            is MainHolder -> viewHolder.bind(menu_ids.get(position), clickListener)
        }
    }

    class MainHolder(private val view: View): RecyclerView.ViewHolder(view) {
        fun bind(menu_id: Int, listener: (Int) -> Unit){
            // The listener is set again on each bind, so a recycled row reports the id it was last
            // bound to.
            view.setOnClickListener { listener(menu_id) }
        }
    }
}
