/*
 * Supplies list rows for pop-up menu items, each showing one PopUpMenuModel's name in a TextView
 * inflated from lv_popup_menu. getView inflates a row the first time and stores a ViewHolder in
 * its tag, so recycled rows skip findViewById.
 */
package agate.topaz.hub.topazhubsdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class PopUpMenuAdapter(context: Context, popUpMenuModels: ArrayList<PopUpMenuModel>) : BaseAdapter() {

    var context: Context? = context
    var popUpMenuArrayList: ArrayList<PopUpMenuModel> = popUpMenuModels

    /**
     * Every position reports its own view type, so a recycled row is only handed back for the same
     * position. An empty list still has one type, as a list view needs.
     */
    override fun getViewTypeCount(): Int {
        return maxOf(count, 1)
    }

    override fun getCount(): Int {
        return popUpMenuArrayList.size
    }

    override fun getItem(position: Int): PopUpMenuModel {
        return popUpMenuArrayList[position]
    }

    override fun getItemId(position: Int): Long {
        // Every item reports id 0, so ids do not tell rows apart.
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {

            holder = ViewHolder()
            // With a null root the attach flag is ignored and the inflated row itself is returned.
            view = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.lv_popup_menu, null, true)!!

            holder.menuName = view.findViewById(R.id.menu_name) as TextView

            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // The text is set on every call, so a reused row shows this position's name.
        holder.menuName!!.text = popUpMenuArrayList[position].name

        return view

    }

    private class ViewHolder {
        var menuName: TextView? = null
    }
}
