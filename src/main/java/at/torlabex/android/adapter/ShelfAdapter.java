/*
 * Shows shelf rows, each a horizontally scrolling TwoWayView of shelf items plus a panel, and
 * keeps each row's scroll position through rebinding and instance saving. Scroll states are stored
 * per sector name. When a recycled row is rebound, the state of the sector it showed is saved, the
 * view is retagged with the new sector, its item adapter is refreshed and any saved state for that
 * sector is restored. Clicks from the nested item adapters come back through this adapter, which
 * forwards them to the caller's listener.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import at.torlabex.android.R;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;
import at.torlabex.android.view.ShelfPanelView;

import com.google.common.collect.Lists;
import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ShelfAdapter extends AbstractViewHolderAdapter<ShelfRow, ShelfAdapter.ViewHolder> implements OnShelfItemClickListener {

    private boolean showTopProducts;

    private OnShelfItemClickListener listener;

    /**
     * Sector name to saved TwoWayView state; cleared whenever a new list of rows is set, because
     * old scroll positions no longer apply.
     */
    private HashMap<String, Parcelable> oldListState = new HashMap<String, Parcelable>();

    /**
     * Copy of the rows last set, kept so it can go into the saved-instance Bundle as a
     * serializable ArrayList.
     */
    private ArrayList<ShelfRow> items;

    /**
     * Every holder created by createViewHolder, kept so that saving and setShowProducts can reach
     * rows other than the one being bound.
     */
    private List<ViewHolder> holders = new LinkedList<ViewHolder>();

    public ShelfAdapter(final Context context) {
        super(context, R.layout.item_shelf);
    }

    /**
     * Saves each row's live scroll state first, so on-screen positions are included, then writes
     * the flag, states and rows.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        for (ViewHolder holder : holders) {
            saveListState((String) holder.listview.getTag(), holder.listview);
        }

        savedInstanceState.putBoolean("offers", showTopProducts);
        savedInstanceState.putSerializable("states", oldListState);
        savedInstanceState.putSerializable("items", items);
    }

    @SuppressWarnings("unchecked")
    public void onRetainInstanceState(Bundle savedInstanceState) {
        oldListState = (HashMap<String, Parcelable>) savedInstanceState.getSerializable("states");
        items = (ArrayList<ShelfRow>) savedInstanceState.getSerializable("items");
        showTopProducts = savedInstanceState.getBoolean("offers");
        if (items != null) super.set(items);
    }

    @Override
    public void set(final List<ShelfRow> collection) {
        oldListState.clear();
        items = Lists.newArrayList(collection);
        super.set(collection);
    }

    public void setShowProducts(final boolean showProducts) {
        if (showProducts != this.showTopProducts) {
            this.showTopProducts = showProducts;
            // Rows already built drop their item adapters, so rebinding builds new ones with the
            // new setting.
            for (ViewHolder holder : holders) {
                holder.listview.setAdapter(null);
            }
            notifyDataSetChanged();
        }
    }

    public void setOnShelfItemListener(final OnShelfItemClickListener listener) {
        this.listener = listener;
    }

    private void retainListState(final String category, final TwoWayView listview) {
        final Parcelable scroll = oldListState.get(category);

        if (scroll != null) {
            listview.onRestoreInstanceState(scroll);
        }
    }

    private void saveListState(final String category, final TwoWayView listview) {
        // A row that was never bound has no tag, so there is no state to save for it.
        if (!TextUtils.isEmpty(category)) {
            oldListState.put(category, listview.onSaveInstanceState());
        }
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        holder.listview = (TwoWayView) view.findViewById(R.id.item_shelf_twowayview);
        holder.listview.setHorizontalScrollBarEnabled(false);
        holder.listview.setVerticalScrollBarEnabled(false);
        holder.listview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        holder.panel = (ShelfPanelView) view.findViewById(R.id.item_shelf_panel);

        holders.add(holder);
        return holder;
    }

    private void updateListItems(final ShelfRow item, final TwoWayView listview) {
        // Reuses the row's existing item adapter by swapping its items; otherwise builds one with
        // the current product setting and this adapter as click listener.
        if (listview.getAdapter() != null) {
            ShelfItemAdapter adapter = (ShelfItemAdapter) listview.getAdapter();
            adapter.set(item.getItems());
        } else {
            ShelfItemAdapter adapter = new ShelfItemAdapter(getContext(), showTopProducts, this);
            adapter.set(item.getItems());
            listview.setAdapter(adapter);
        }
    }

    @Override
    public void setItemData(final ViewHolder holder, final ShelfRow item, final int position) {
        // The old sector's state must be saved while the tag still names it, and restoring comes
        // after the new items are in place.
        saveListState((String) holder.listview.getTag(), holder.listview);
        holder.listview.setTag(item.getSectorName());
        updateListItems(item, holder.listview);
        retainListState(item.getSectorName(), holder.listview);
        holder.panel.setShelfRow(item, holder.listview);
    }

    @Override
    public void onShelfItemClicked(final ShelfItem item) {
        // Without a listener the click is dropped.
        if (listener != null) {
            listener.onShelfItemClicked(item);
        }
    }

    @Override
    public void onProductClicked(final ShelfItem item, final Product product) {
        if (listener != null) {
            listener.onProductClicked(item, product);
        }
    }

    class ViewHolder {
        private TwoWayView listview;
        private ShelfPanelView panel;
    }
}
