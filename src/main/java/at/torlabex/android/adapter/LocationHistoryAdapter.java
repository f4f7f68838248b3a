/*
 * Lists a fixed "current position" row followed by up to 20 previously used addresses, under two
 * section headers. The history is read from and written back to Preferences as JSON strings under
 * one key. add moves an address to the front, trims the list to 20 and saves the whole list.
 * Position 0 always maps to the current position and to section 0, and every later position maps
 * to history item position - 1 and to section 1. Until a current address is set, row 0 shows a
 * locating message.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.LocationAddress;
import at.torlabex.android.tool.Preferences;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class LocationHistoryAdapter extends SectionAdapter {

    /**
     * Newest first; index i is shown at list position i + 1 because row 0 is reserved for the
     * current position.
     */
    private List<LocationAddress> historyItems;

    private Context context;

    private Preferences preferences;

    /**
     * Header texts by section number: 0 for the current position row, 1 for the history.
     */
    private String[] sections;

    /**
     * Null until setCurrentLocationAddress is called; getItem(0) then returns null and row 0 shows
     * the locating text.
     */
    private LocationAddress currentPositionAddress;

    public LocationHistoryAdapter(final Context context) {
        this.context = context;
        this.preferences = Preferences.getInstance(context);
        this.sections = new String[2];
        this.sections[0] = context.getString(R.string.location_current_position_title);
        this.sections[1] = context.getString(R.string.location_history_title);
        this.historyItems = new ArrayList<LocationAddress>();
    }

    public void setCurrentLocationAddress(LocationAddress location) {
        this.currentPositionAddress = location;
        notifyDataSetChanged();
    }

    /**
     * Replaces the in-memory list with the stored one, keeping only the first 20 entries in stored
     * order; e.g. 25 stored strings give 20 addresses, the newest first as written by add.
     */
    public void initFromPreferences() {
        historyItems.clear();
        List<String> history = preferences.getStrings("loaction.history");
        List<LocationAddress> convertedHistory = Lists.newArrayList();
        int size = Math.min(20, history.size());
        for (int i = 0; i < size; i++) {
            convertedHistory.add(LocationAddress.fromJsonString(history.get(i)));
        }
        historyItems.addAll(convertedHistory);
        notifyDataSetChanged();
    }

    public void add(final LocationAddress address) {
        // Removing first keeps each address only once: adding an address that equals a stored one
        // moves it to the front instead of duplicating it.
        historyItems.remove(address);
        historyItems.add(0, address);

        // Each call adds one entry, so dropping the last one is enough to stay at 20.
        if (historyItems.size() > 20) {
            historyItems.remove(historyItems.size() - 1);
        }

        List<String> history = Lists.newArrayList();
        for (LocationAddress historyAddress : historyItems) {
            history.add(historyAddress.toJsonString());
        }
        // Same key that initFromPreferences reads, so the spelling must match on both sides; the
        // full list is rewritten in display order.
        preferences.putIterables("loaction.history", history);
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int section) {
        // Any section other than 0 starts at row 1. This includes section 2, which SectionAdapter
        // asks for as the next section: for row 5 it gets 1, so the row is not treated as its
        // section's last, while row 0 gets 1 and is.
        return (section == 0) ? 0 : 1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        // One extra row for the current position; with an empty history the count is 1.
        return historyItems == null ? 1 : historyItems.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void configureSectionHeader(View v, int position, boolean displaySectionHeader) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (displaySectionHeader) {
            holder.section.setText(sections[getSectionForPosition(position)]);
            holder.section.setVisibility(View.VISIBLE);
        } else {
            holder.section.setVisibility(View.GONE);
        }
    }

    /**
     * The pinned header is a plain TextView whose text follows the section of the given row.
     */
    @Override
    public void configurePinnedHeaderView(View v, int position, int alpha) {
        ((TextView) v).setText(sections[getSectionForPosition(position)]);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // The holder is stored as the view's tag, which configureSectionHeader reads back after
        // getView has called this method.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_location_history, null);
            ViewHolder holder = new ViewHolder();
            holder.section = (TextView) convertView.findViewById(R.id.item_location_history_section);
            holder.title = (TextView) convertView.findViewById(R.id.item_location_history_title);
            holder.subTitle = (TextView) convertView.findViewById(R.id.item_location_history_subtitle);
            holder.icon = convertView.findViewById(R.id.item_location_history_icon);
            convertView.setTag(holder);
        }


        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A recycled view may come from either kind of row, so each branch sets the visibility of
        // the title and the icon.
        if (position == 0) {
            holder.title.setText(context.getString(R.string.location_current_position));
            holder.title.setVisibility(View.VISIBLE);
            holder.subTitle.setText(currentPositionAddress == null
                    ? context.getString(R.string.location_locating)
                    : currentPositionAddress.getAddressLong());
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // History rows show only the short address; the index is shifted by one because of row
            // 0.
            holder.subTitle.setText(historyItems.get(position - 1).getAddressShort());
            holder.title.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return currentPositionAddress;
        }
        return historyItems.get(position - 1);
    }

    private class ViewHolder {
        private TextView section;
        private TextView title;
        private TextView subTitle;
        private View icon;
    }
}
