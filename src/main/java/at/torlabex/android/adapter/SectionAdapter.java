/*
 * Base for list adapters whose rows are grouped into sections, with an inline header on each
 * section's first row and a pinned header. getView is final: it takes the row from the subclass's
 * getItemView and then has configureSectionHeader show the header only on the row where its
 * section starts. As scroll listener it passes the first visible row to a SectionListView.
 */
package at.torlabex.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import at.torlabex.android.view.SectionListView;

public abstract class SectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer {

    // 0: no header, 2: last item of its section, 1: any other item
    public int getSectionHeaderState(final int position) {
        // The next section's start comes from getPositionForSection(section + 1); the row just
        // before it is its section's last and gives 2. If that start is -1, the result is 1.
        if (position < 0 || getCount() == 0) {
            return 0;
        }
        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof SectionListView) {
            ((SectionListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View convertedView = getItemView(position, convertView, parent);
        int section = getSectionForPosition(position);
        configureSectionHeader(convertedView, position, getPositionForSection(section) == position);
        return convertedView;
    }

    public abstract void configurePinnedHeaderView(View v, int position, int alpha);

    protected abstract void configureSectionHeader(View v, int position, boolean displaySectionHeader);

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
