/*
 * Builds and shows a modal popup anchored to the bottom of the screen. The popup is half the
 * screen tall and holds two equal-width lists: provinces on the left and the cities of the tapped
 * province on the right. Each call to show creates new lists, adapters and a new popup. The two
 * click listeners share only the local province variable: a province tap sets it and a city tap
 * reads it. A city tap does nothing until a province has been tapped. After that, a city tap
 * writes both names into the anchor, passes both ids as strings to onRegionSelectListener and
 * dismisses the popup.
 */
package widget

import ai.fxt.app.data.City
import ai.fxt.app.data.Province
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.quavoria.widget.WheelTextView

/**
 * A popup at the bottom of the screen with the provinces on the left and the cities of the chosen
 * province on the right. Choosing a city writes "<province> <city>" into the anchor, reports both
 * ids and closes the popup.
 */
class RegionPicker(private val activity: Activity) {

    interface OnRegionSelectListener {
        fun onRegionSelected(provinceCode: String?, cityCode: String?)
    }

    /**
     * The listener is read when a city is tapped, so it can be set or replaced after show. When it
     * is null, the anchor text still changes and the popup still closes.
     */
    var onRegionSelectListener: OnRegionSelectListener? = null

    fun show(anchor: TextView, provinces: List<Province>, parent: View) {
        val cityAdapter = NameAdapter()
        val provinceList = ListView(activity)
        val cityList = ListView(activity)
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        content.setBackgroundColor(Color.WHITE)
        content.addView(provinceList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        content.addView(cityList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        // The last argument makes the popup focusable. Its height is half of
        // displayMetrics.heightPixels, so a 1280 px tall screen gives a 640 px popup.
        val popup = PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                activity.resources.displayMetrics.heightPixels / 2, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Together with the background drawable set just above, this lets a touch outside the
        // popup dismiss it.
        popup.isOutsideTouchable = true

        var province: Province? = null
        provinceList.adapter = NameAdapter(provinces.map { it.name })
        provinceList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            province = provinces[position]
            // A province whose cities is null gives an empty city list, so there is no city row to
            // tap.
            cityAdapter.setNames(province?.cities?.map { it.name } ?: listOf())
        }
        cityList.adapter = cityAdapter
        cityList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val chosen = province ?: return@OnItemClickListener
            // position indexes the same cities list that filled the adapter, so the row and the
            // city line up. The list can only have rows when cities was non-null, which is why the
            // !! holds.
            val city: City = chosen.cities!![position]
            anchor.text = "${chosen.name} ${city.name}"
            // Ids are passed in their toString form; for example, ids 11 and 1101 arrive as "11"
            // and "1101".
            onRegionSelectListener?.onRegionSelected(chosen.id.toString(), city.id.toString())
            popup.dismiss()
        }
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
    }

    /**
     * One WheelTextView row per name.
     */
    private inner class NameAdapter(private var names: List<String?> = listOf()) : BaseAdapter() {

        /**
         * Replaces the whole list. notifyDataSetChanged makes the ListView query getCount and
         * getView again.
         */
        fun setNames(items: List<String?>) {
            names = items
            notifyDataSetChanged()
        }

        override fun getCount(): Int = names.size

        override fun getItem(position: Int): Any? = names[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A convertView is reused only when it is a WheelTextView. Otherwise a new row is
            // styled once here, with 12 dp of padding converted to pixels (a density of 2.0 gives
            // 24 px).
            val row = convertView as? WheelTextView ?: WheelTextView(activity).apply {
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                val padding = (12 * activity.resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }
            row.text = names[position]
            return row
        }
    }
}
