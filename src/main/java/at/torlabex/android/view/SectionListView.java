/*
 * A ListView that draws a pinned section header over its rows. The header is never added as a
 * child, so onMeasure and onLayout size and place it by hand. After each layout,
 * configureHeaderView asks the adapter for a state (0, 1 or 2) for the first visible position and
 * moves or fades the header to match. dispatchDraw then paints it after the rows so it sits on
 * top. setAdapter accepts only a SectionAdapter and also makes it the scroll listener, and any
 * loading footer must be added before that.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import at.torlabex.android.adapter.SectionAdapter;

import com.google.common.base.Preconditions;

public class SectionListView extends ListView {

	/**
	 * Header size from the last onMeasure pass, used whenever the header is laid out at the
	 * top-left.
	 */
	private int pinnedHeaderViewWidth;
	private int pinnedHeaderViewHeight;

	private View pinnedHeaderView;
	private View footerView;

	/**
	 * Written only by configureHeaderView and read by dispatchDraw, so a hidden state stops the
	 * header from being drawn.
	 */
	private boolean isPinnedHeaderViewVisible;

	private SectionAdapter adapter;

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeaderView != null) {
			// The header is measured with the list's own specs because no parent measures it
			// otherwise.
			measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			pinnedHeaderViewWidth = pinnedHeaderView.getMeasuredWidth();
			pinnedHeaderViewHeight = pinnedHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeaderView != null) {
			pinnedHeaderView.layout(0, 0, pinnedHeaderViewWidth, pinnedHeaderViewHeight);
			// Re-places the header for whatever row is now first visible, since the layout pass
			// may have scrolled or rebuilt the rows.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeaderView = view;
		if (pinnedHeaderView != null) {
			setFadingEdgeLength(0);
		}
		// Triggers onMeasure and onLayout so the new header gets a size and position before it is
		// drawn.
		requestLayout();
	}

	public void configureHeaderView(int position) {
		if (pinnedHeaderView == null) {
			return;
		}

		// Needs setAdapter to have run first, as the state comes from the stored adapter.
		int state = adapter.getSectionHeaderState(position);
		switch (state) {
		// header hidden
		case 0:
			isPinnedHeaderViewVisible = false;
			break;

		// header pinned at the top
		case 1:
			adapter.configurePinnedHeaderView(pinnedHeaderView, position, 255);
			// Lays out again only when the header has moved, which avoids a layout call on every
			// pass.
			if (pinnedHeaderView.getTop() != 0) {
				pinnedHeaderView.layout(0, 0, pinnedHeaderViewWidth, pinnedHeaderViewHeight);
			}
			isPinnedHeaderViewVisible = true;
			break;

		// header pushed up and faded out by the next section
		case 2:
			// With no children yet, the visibility flag keeps its previous value.
			View firstView = getChildAt(0);
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int headerHeight = pinnedHeaderView.getHeight();
			int y;
			int alpha;
			// The header slides up as the first row's bottom passes it. With headerHeight 40 and
			// bottom 30, y is -10 and alpha is 255 * 30 / 40 = 191 by integer division, so the
			// header is shifted 10 px up and partly faded.
			if (bottom < headerHeight) {
				y = (bottom - headerHeight);
				alpha = 255 * (headerHeight + y) / headerHeight;
			} else {
				y = 0;
				alpha = 255;
			}
			adapter.configurePinnedHeaderView(pinnedHeaderView, position, alpha);
			if (pinnedHeaderView.getTop() != y) {
				pinnedHeaderView.layout(0, y, pinnedHeaderViewWidth, y + pinnedHeaderViewHeight);
			}
			isPinnedHeaderViewVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isPinnedHeaderViewVisible) {
			// Drawn after the rows with the list's drawing time so it stays in step with the
			// children's animations.
			drawChild(canvas, pinnedHeaderView, getDrawingTime());
		}
	}

	public void setLoadingView(View view) {
		// Footers must be in place before the adapter; checkState throws IllegalStateException
		// once an adapter is stored.
		Preconditions.checkState(adapter == null, "Call this before calling setAdapter.");
		footerView = view;
		addFooterView(footerView);
	}

	public View getLoadingView() {
		return footerView;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter also fails this check, because instanceof is false for null.
		Preconditions.checkState(adapter instanceof SectionAdapter,
				"SectionListView must use adapter of type SectionAdapter");
		this.adapter = (SectionAdapter) adapter;
		// The same adapter object receives the list's scroll events.
		setOnScrollListener((SectionAdapter) adapter);
		super.setAdapter(adapter);
	}

	@Override
	public SectionAdapter getAdapter() {
		return adapter;
	}

}
