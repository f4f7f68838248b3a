/*
 * Base fragment for the shelf screens. onCreate caches the application, the host activity and the
 * preferences, and onCreateView inflates the shelf list with its empty view and a spacer footer.
 * createShelfData turns a flat item list into one row per sector. Sector order comes from the
 * stored sector filter when it is set and from the sector manager otherwise.
 */
package at.torlabex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.adapter.OnShelfItemClickListener;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Preferences;
import at.torlabex.android.view.ShelfView;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds shelf rows grouped by sector. The host must be a MainActivity inside a
 * TorlabexApplication, because the casts in onCreate throw otherwise.
 */
public abstract class AbstractShelfFragment extends AbstractLoadingFragment implements OnShelfItemClickListener {

    protected TorlabexApplication application;
    protected MainActivity mainActivity;
    protected ShelfView shelf;

    private Preferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.application = (TorlabexApplication) getActivity().getApplication();
        this.mainActivity = (MainActivity) getActivity();
        this.preferences = Preferences.getInstance(application);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_retailer_shelves, container, false);

        shelf = (ShelfView) inflatedView.findViewById(R.id.frs_shelfview);
        shelf.setEmptyView(inflatedView.findViewById(R.id.frs_empty));

        // add a footer for scrolling enhancement
        View footer = new View(getActivity());
        // The footer is blank and is as tall as the margin_content dimension.
        footer.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.margin_content)));
        shelf.addFooterView(footer);

        return inflatedView;
    }

    /**
     * Empty hook; subclasses can override it to react to settings changes.
     */
    public void onEvent(Event.SettingsChangeEvent event) {}

    protected <T extends ShelfItem> List<ShelfRow> createShelfData(List<T> items) {
        // LinkedListMultimap keeps insertion order per key, so items in a sector keep their input
        // order; items with no sector are dropped.
        LinkedListMultimap<Sector, ShelfItem> sortedItems = LinkedListMultimap.create();

        for (T item : items) {
            Sector sector = item.getSector();
            if (sector != null) {
                sortedItems.put(sector, item);
            }
        }

        SectorManager sectors = SectorManager.getInstance();
        List<Sector> sortedSectors = Lists.newArrayList();

        // take sectors from user preferences when available
        List<Long> sectorIds = preferences.getLongs("filter.brochure.checked");

        // A missing or empty preference falls back to every sector the manager knows.
        if (sectorIds != null && sectorIds.size() > 0) {
            for (Long sectorId : sectorIds) {
                Sector sector = sectors.get(sectorId);
                // Stored ids the manager no longer knows are skipped.
                if (sector != null) {
                    sortedSectors.add(sector);
                }
            }
        }
        // otherwise take all sectors
        else {
            for (Sector sector : sectors.getAll()) {
                sortedSectors.add(sector);
            }
        }

        List<ShelfRow> result = Lists.newArrayList();
        for (Sector sector : sortedSectors) {
            // Example: items A(s1), B(s2), C(s1), D(no sector) with stored ids [2, 1, 9], where 9
            // is unknown, give rows s2:[B] and s1:[A, C]; D and 9 are dropped.
            List<ShelfItem> sectorItems = sortedItems.get(sector);

            // Sectors without items get no row, so the result can be empty.
            if (sectorItems != null && sectorItems.size() > 0) {
                // Copies the items into a new list rather than keeping the multimap's live view in
                // the row.
                result.add(new ShelfRow(sector, Lists.newArrayList(sectorItems)));
            }
        }

        return result;
    }
}
