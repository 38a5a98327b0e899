/*
 * Feeds a RecyclerView from a list of DrawerItem rows. setItems swaps the whole list and redraws
 * every row, and each bound row shows its item's icon resource and title. A tap reports the row's
 * current position to the Listener, which can read the title back through getItemTitle.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.DrawerItem
import com.taltator.ingeniostrack.vts.R

/** The drawer's rows, an icon and a title each; a tap goes to the listener with its position. */
class DrawerAdapter(
    userName: String?,
    private val context: Context,
    private val listener: Listener
) : RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setItems runs.
     */
    private var items: List<DrawerItem> = ArrayList()

    interface Listener {
        fun onDrawerItemClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivIcon)!!
        val title: TextView = view.findViewById(R.id.tvTitle)!!
    }

    fun setItems(items: List<DrawerItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItemTitle(position: Int): String? = items[position].title

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.icon.setImageResource(items[position].icon)
        holder.title.text = items[position].title
        // adapterPosition is read when the tap happens rather than captured at bind time, so a
        // reused or moved row still reports where it is now.
        holder.itemView.setOnClickListener { listener.onDrawerItemClick(holder.adapterPosition) }
    }
}
