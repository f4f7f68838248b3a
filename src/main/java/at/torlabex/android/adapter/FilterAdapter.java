/*
 * Shows a list of Sector items, one text row each, through the shared view-holder base adapter.
 * The holder keeps the row's text view, so each bind only writes the sector name into it.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.Sector;

import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

public class FilterAdapter extends AbstractViewHolderAdapter<Sector, FilterAdapter.ViewHolder> {

    public FilterAdapter(final Context context) {
        super(context, R.layout.item_filter);
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        // Looked up once per inflated row and kept in the holder, so binding a recycled row needs
        // no view lookup.
        holder.text = (TextView) view.findViewById(R.id.item_text);
        return holder;
    }

    @Override
    public void setItemData(final ViewHolder holder, final Sector item, final int position) {
        holder.text.setText(item.getName());
    }

    class ViewHolder {
        private TextView text;
    }
}
