/*
 * Callback for clicks on a shelf item, or on one of its products together with its owning item.
 */
package at.torlabex.android.adapter;

import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;

public interface OnShelfItemClickListener {

    void onShelfItemClicked(final ShelfItem item);

    void onProductClicked(final ShelfItem item, final Product product);
}
