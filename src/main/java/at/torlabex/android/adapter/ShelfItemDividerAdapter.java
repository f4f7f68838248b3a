/*
 * Lists shelf items as rows, each with a divider that appears when an item's class differs from
 * the previous item's, so runs of the same kind are grouped. The adapter itself is the one click
 * handler shared by every row's shelf view, and it reads the clicked item back from the view.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.view.View;

import at.torlabex.android.R;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.view.ShelfItemView;

import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

public class ShelfItemDividerAdapter extends AbstractViewHolderAdapter<ShelfItem, ShelfItemDividerAdapter.ViewHolder> implements View.OnClickListener {

    private OnShelfItemClickListener listener;

    public ShelfItemDividerAdapter(final Context context, final OnShelfItemClickListener listener) {
        super(context, R.layout.item_shelf_item_divider);
        this.listener = listener;
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        holder.shelfView = (ShelfItemView) view.findViewById(R.id.item_shelf_item_shelf);
        holder.shelfView.setOnClickListener(this);
        holder.divider = view.findViewById(R.id.item_shelf_item_divider);
        return holder;
    }

    @Override
    public void setItemData(final ViewHolder holder, final ShelfItem item, final int position) {
        holder.shelfView.setShelfItem(item);
        showDivider(position, item, holder);
    }

    // divider marks a change of item type from the previous item
    private void showDivider(final int position, final ShelfItem currentItem, ViewHolder holder) {
        // Compares runtime classes, not contents; e.g. for items of classes A, A, B only the third
        // row shows a divider. The first row never shows one, and the else branch resets recycled
        // rows.
        if (position != 0 && !getItem(position - 1).getClass().equals(currentItem.getClass())) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Without a listener the click is ignored.
        if (listener != null) {
            listener.onShelfItemClicked(((ShelfItemView) view).getShelfItem());
        }
    }

    class ViewHolder {
        private ShelfItemView shelfView;
        private View divider;
    }
}
