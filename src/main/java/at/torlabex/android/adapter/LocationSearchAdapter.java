/*
 * Shows location search results as single text rows. Each result is a pair of strings, and only
 * its first string is displayed; the second is not used by this adapter.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import at.torlabex.android.R;

import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

public class LocationSearchAdapter extends AbstractViewHolderAdapter<Pair<String, String>, LocationSearchAdapter.ViewHolder> {

    public LocationSearchAdapter(final Context context) {
        super(context, R.layout.item_location_search);
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        holder.place = (TextView) view.findViewById(R.id.item_location_search_text);
        return holder;
    }

    @Override
    public void setItemData(final ViewHolder holder, final Pair<String, String> item, final int position) {
        // Only the first string of the pair reaches the view.
        holder.place.setText(item.first);
    }

    class ViewHolder {
        private TextView place;
    }
}
