/*
 * A header panel for a shelf row that shows a category name and a line counting the row's items.
 * setShelfRow builds the count text from the row and attaches a new scroll listener to the given
 * TwoWayView. setCustomText replaces both texts and raises ignoreScrollListener, which makes that
 * listener's onScroll return at once. The flag lives in the panel and is read by the inner
 * listener class through its outer instance.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;

import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ShelfPanelView extends LinearLayout {

	private TextView category;
	private TextView count;
	/**
	 * Cleared by setShelfRow and set by setCustomText, so the call made last decides how onScroll
	 * behaves.
	 */
	private boolean ignoreScrollListener = false;

	public ShelfPanelView(Context context) {
		super(context);
		init();
	}

	public ShelfPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.shelf_panel_view, this);
		category = (TextView) findViewById(R.id.Category);
		count = (TextView) findViewById(R.id.Count);
	}

	public void setShelfRow(ShelfRow shelfRow, TwoWayView listview) {
		category.setText(shelfRow.getSectorName());
		List<ShelfItem> items = shelfRow.getItems();
		count.setText(getCountText(items));
		ignoreScrollListener = false;
		// Each call sets a fresh listener, replacing whatever the list had before.
		listview.setOnScrollListener(new LeftRightMoreListener());
	}

	public void setCustomText(String categoryText, String countText) {
		category.setText(categoryText);
		count.setText(countText);
		ignoreScrollListener = true;
	}

	/**
	 * Counts Brochure items and treats every other item as a coupon. For example, 2 brochures and
	 * 1 coupon give the plural brochure string, then " and " from R.string.shelf_counter_and, then
	 * the singular coupon string. An empty list gives "".
	 */
	private String getCountText(List<ShelfItem> items) {
		Context context = getContext();
		StringBuilder countTextBuilder = new StringBuilder();
		int countCoupon = 0;
		int countBrochure = 0;
		// count brochures; everything else counts as coupon
		for (ShelfItem shelfItem : items) {
			if (shelfItem instanceof Brochure) {
				++countBrochure;
			} else {
				++countCoupon;
			}
		}
		// add number of brochures to countTextBuilder
		if (countBrochure > 0) {
			if (countBrochure == 1) {
				countTextBuilder.append(context.getString(R.string.shelf_brochures_singular, countBrochure));
			} else {
				countTextBuilder.append(context.getString(R.string.shelf_brochures_plural, countBrochure));
			}
		}
		// join both counts
		if (countBrochure > 0 && countCoupon > 0) {
			// The joining word is added only when both counts are present, so a single kind never
			// ends with a dangling "and".
			countTextBuilder.append(" ").append(context.getString(R.string.shelf_counter_and)).append(" ");
		}
		// add number of coupons to countTextBuilder
		if (countCoupon > 0) {
			if (countCoupon == 1) {
				countTextBuilder.append(context.getString(R.string.shelf_coupons_singular, countCoupon));
			} else {
				countTextBuilder.append(context.getString(R.string.shelf_coupons_plural, countCoupon));
			}
		}
		return countTextBuilder.toString();
	}

	/**
	 * Declared as an inner class so it can read the panel's ignoreScrollListener.
	 */
	public class LeftRightMoreListener implements TwoWayView.OnScrollListener {

		@Override
		public void onScrollStateChanged(TwoWayView view, int scrollState) {
			return;
		}

		@Override
		public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (ignoreScrollListener) {
				return;
			}
		}
	}

}
