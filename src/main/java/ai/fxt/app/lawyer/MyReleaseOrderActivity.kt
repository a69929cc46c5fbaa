/*
 * Lists the lawyer requests the user has posted. The activity fetches orders from RestClient and
 * hands a non-empty result to OrderAdapter; otherwise it shows the empty view. Loading runs in
 * onCreate and again in every onResume, so the list is fetched again on return from
 * ApplicantLawyerActivity, which each row opens with its order id. OrderAdapter keeps its own copy
 * of the list and binds one row layout through OrderViewHolder.
 */
package ai.fxt.app.lawyer

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.LawyerOrderInfo
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_lawyer_order.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import rx.functions.Action1
import app.utils.DateUtils

class MyReleaseOrderActivity : BaseActivity() {
    var adapter: OrderAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lawyer_order)
        setupToolbar()
        title = "我的订单"
        setupRecyclerView()
        loadOrders()
    }

    override fun onResume() {
        super.onResume()

        // onResume also runs right after onCreate, so the first start of the screen sends two
        // order requests.
        loadOrders()
    }

    private fun setupRecyclerView() {
        adapter = OrderAdapter(this)
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
    }

    private fun loadOrders() {
        RestClient.get().getLawyerOrder().subscribe(Action1 {
            // A null or empty result only shows the empty view. setOrders is called only with at
            // least one order.
            if (it != null && !it.isEmpty()) {
                adapter?.setOrders(it)
                emptyView.visibility = View.GONE
            } else {
                emptyView.visibility = View.VISIBLE
            }
        }, Action1 {
            // Errors that are not QuavoRiaThrowable are dropped silently, and the current rows
            // stay as they are.
            if (it is QuavoRiaThrowable) toast(it.msg)
        })
    }

    class OrderAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The adapter's own list; setOrders replaces every entry instead of appending.
         */
        private var orders = ArrayList<LawyerOrderInfo>()

        override fun getItemCount(): Int {
            return orders.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_lawyer_order, parent, false)
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only OrderViewHolder is ever created, so this check always passes; position 1 binds
            // orders[1].
            if (holder is OrderViewHolder) {
                val info = orders[position]
                // A readStatus of true hides the unread marker; false shows it.
                if (info.readStatus) {
                    holder.statusView.visibility = View.GONE
                } else {
                    holder.statusView.visibility = View.VISIBLE
                }
                holder.titleView.text = "${info.cityName}-找律师"
                holder.dateView.text = DateUtils.formatIsoToDay(info.createDate)
                // getString already puts applyNum into R.string.apply_count, so String.format then
                // runs on the finished text.
                holder.countView.text = String.format(context.resources.getString(R.string.apply_count, info.applyNum))
                holder.itemView.setOnClickListener {
                    // The order id is passed as an extra named "id"; the !! throws if the order
                    // has no id.
                    context.startActivity<ApplicantLawyerActivity>("id" to info.id!!)
                }
            }
        }

        fun setOrders(info: List<LawyerOrderInfo>) {
            orders.clear()
            orders.addAll(info)
            // Every row is rebound, since no per-item changes are worked out.
            notifyDataSetChanged()
        }

        class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.txtName)
            val dateView: TextView = itemView.findViewById(R.id.txt_date)
            val countView: TextView = itemView.findViewById(R.id.txt_count)
            var statusView: ImageView = itemView.findViewById(R.id.read_status)
        }
    }
}
