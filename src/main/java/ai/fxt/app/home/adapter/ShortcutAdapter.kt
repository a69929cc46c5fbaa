/*
 * Binds a replaceable list of ItemAction cells, each showing its title with its hint dot always
 * hidden. The given activity inflates the rows and is the context LinkRouter gets when a cell is
 * tapped.
 */
package ai.fxt.app.home.adapter

import ai.fxt.app.R
import ai.fxt.app.data.ItemAction
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.utils.LinkRouter

/**
 * Cells of the function menu. A tap opens the cell's action link.
 */
class ShortcutAdapter(private val activity: FragmentActivity) : RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder>() {

    private val items = ArrayList<ItemAction>()

    class ShortcutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.txtTitle)
        val dotView: View = itemView.findViewById(R.id.dotHint)
    }

    fun setItems(items: List<ItemAction>) {
        this.items.clear()
        // The elements are copied, so later changes to the caller's list do not reach the adapter.
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
        return ShortcutViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_shortcuts, parent, false))
    }

    override fun onBindViewHolder(holder: ShortcutViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        holder.dotView.visibility = View.GONE
        // A null action is routed as an empty string.
        holder.itemView.setOnClickListener { LinkRouter.route(activity, item.action ?: "") }
    }
}
