/*
 * A vertical list of shelf rows backed by a ShelfAdapter that it creates itself. It registers as
 * the adapter's item listener and forwards item and product clicks to an optional outer listener.
 * Its saved state is a Bundle that holds the ListView's own state under "adapterstate" plus
 * whatever the adapter writes. Restoring hands the bundle to the adapter first, then unwraps the
 * list state for the superclass.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListView;

import at.torlabex.android.adapter.OnShelfItemClickListener;
import at.torlabex.android.adapter.ShelfAdapter;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;

import java.util.List;

public class ShelfView extends ListView implements OnShelfItemClickListener {

	private ShelfAdapter adapter;
	private OnShelfItemClickListener listener;

	public ShelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ShelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShelfView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOverScrollMode(OVER_SCROLL_NEVER);
		// Created in init, which every constructor calls, so setShelf and the state methods can
		// use the adapter right after construction.
		adapter = new ShelfAdapter(getContext());
		adapter.setOnShelfItemListener(this);
		setAdapter(adapter);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the Bundle that onSaveInstanceState below produces.
		Bundle bundle = (Bundle) state;
		adapter.onRetainInstanceState(bundle);
		super.onRestoreInstanceState(bundle.getParcelable("adapterstate"));
	}

	public void setShelf(List<ShelfRow> shelf) {
		adapter.set(shelf);
	}

	public void setShowTopProducts(boolean show) {
		// The flag changes how the adapter builds rows, so the list is rebuilt right after.
		adapter.setShowProducts(show);
		setAdapter(adapter); // re-setting the adapter rebuilds the list; getAdapter() would wrap the footer twice
	}

	public void setOnShelfItemClickListener(OnShelfItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundleState = new Bundle();
		// The superclass state is stored first, then the adapter adds its own keys to the same
		// bundle.
		bundleState.putParcelable("adapterstate", super.onSaveInstanceState());
		adapter.onSaveInstanceState(bundleState);
		return bundleState;
	}

	@Override
	public void onShelfItemClicked(ShelfItem item) {
		// Without an outer listener, clicks are dropped.
		if (listener != null) {
			listener.onShelfItemClicked(item);
		}
	}

	@Override
	public void onProductClicked(ShelfItem item, Product product) {
		if (listener != null) {
			listener.onProductClicked(item, product);
		}
	}
}
