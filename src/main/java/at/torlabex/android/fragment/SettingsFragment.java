/*
 * Edits the filter, sort and top-products settings for two tabs, brochures (0) and shops (1). It
 * saves them in Preferences and posts each change on the default EventBus so other screens can
 * react. setData reads the settings bar's selected tab and fills the draggable, checkable sector
 * list from the saved order and checked ids; the sort and top-products controls appear only for
 * brochures. Each list edit (an item click, a drag or select/deselect all) goes through
 * saveFilterToPreferences, which stores the order and the checked ids for the current tab and
 * posts a FilterChangeEvent. The search screen's result is forwarded as a SearchEvent.
 */
package at.torlabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.android.activity.SearchActivity;
import at.torlabex.android.adapter.FilterAdapter;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.model.Word;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Preferences;
import at.torlabex.android.tool.Tracking;
import at.torlabex.android.view.SettingsBarView;
import at.torlabex.android.view.SortButtonView;

import com.google.common.collect.Lists;
import com.mobeta.android.dslv.DragSortListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends EventBusFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SettingsBarView.OnSettingsBarClickListener,
        SortButtonView.OnSortButtonClickListener {

    private Preferences preferences;
    private TorlabexApplication application;
    private View search;
    private SettingsBarView settingsBar;
    private View sortLabel;
    private SortButtonView sort;
    private CheckBox topProducts;
    private Button selectAll;
    private Button deselectAll;
    private DragSortListView filterList;
    private FilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are obtained for the application, cast to TorlabexApplication.
        application = (TorlabexApplication) getActivity().getApplication();
        preferences = Preferences.getInstance(application);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        search = view.findViewById(R.id.settings_search);
        search.setOnClickListener(this);

        settingsBar = (SettingsBarView) view.findViewById(R.id.settings_bar);
        settingsBar.setOnSettingsBarClickListener(this);

        sortLabel = view.findViewById(R.id.settings_sort_view);

        sort = (SortButtonView) view.findViewById(R.id.settings_sort);
        sort.setOnSortClickListener(this);

        topProducts = (CheckBox) view.findViewById(R.id.settings_top_products);
        topProducts.setOnCheckedChangeListener(this);

        selectAll = (Button) view.findViewById(R.id.settings_select_all);
        selectAll.setOnClickListener(this);

        deselectAll = (Button) view.findViewById(R.id.settings_deselect_all);
        deselectAll.setOnClickListener(this);

        filterList = (DragSortListView) view.findViewById(R.id.settings_filter_list);
        // Must run before setData, which fills the adapter created in initFilterList.
        initFilterList();

        // Fills the controls for the tab the settings bar shows at creation.
        setData();
    }

    private void onSearchClick() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // The result is handled in onActivityResult by result code only.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onSortButtonClick(int direction) {
        // The sort value is saved only for the brochures tab, but the event is posted for every
        // tab with its index, so receivers can ignore other tabs.
        int selectedTab = settingsBar.getSelectedTab();
        // tab 0 is the brochures tab
        if (selectedTab == 0) {
            preferences.set("settings.brochure.sort", sort.getSortValue());
        }
        EventBus.getDefault().post(new Event.SortingChangeEvent(selectedTab));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The event carries the selected tab index; BrochuresFragment treats a top-products change
        // on tab 0 as a display change that needs no refetch.
        preferences.set("settings.topproducts", topProducts.isChecked());
        EventBus.getDefault().post(new Event.TopProductsChangeEvent(settingsBar.getSelectedTab()));
    }

    @Override
    public void onClick(View v) {
        if (v == selectAll) {
            onSelectDeselectAllClick(true);
        } else if (v == deselectAll) {
            onSelectDeselectAllClick(false);
        } else if (v == search) {
            onSearchClick();
        }
    }

    private void onSelectDeselectAllClick(boolean selected) {
        // The new check state is applied to every row first, so the save below reads it.
        selectDeselectAllFilter(selected);

        saveFilterToPreferences();
    }

    @Override
    public void onSettingsBarClick(int tab) {
        // The list and controls switch to the new tab before other screens learn about the change.
        setData();

        if (tab == 0) {
            Tracking.sendView("FilterBrochures");
        } else if (tab == 1) {
            Tracking.sendView("FilterMerchants");
        }

        EventBus.getDefault().post(new Event.TabChangeEvent(tab));
    }

    public void onEvent(Event.TabChangeEvent event) {
        // make sure the setting bar is selecting the respective tab when
        // something else triggers the tab change
        settingsBar.setSelectedTab(event.getSelectedTab());

        // Reloads the list for the tab the event selected, keeping the bar and the list in step.
        setData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A selected word is posted as a search; a canceled search posts null, which clears
            // the brochure search.
            Word word = (Word) data.getSerializableExtra("word");
            EventBus.getDefault().post(new Event.SearchEvent(word));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new Event.SearchEvent(null));
        }
    }

    private void initFilterList() {
        adapter = new FilterAdapter(getActivity());
        filterList.setAdapter(adapter);

        filterList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping an item on its own position changes nothing and saves nothing.
                if (from != to) {
                    Sector item = adapter.getItem(from);

                    // Removing and inserting moves the item. For example, from 0 to 2, the item at
                    // 0 ends at 2 and the items at 1 and 2 shift up by one.
                    adapter.remove(item);
                    adapter.insert(item, to);

                    // Moves the checked flags with the item; otherwise the checks would stay on
                    // the old positions and mark the wrong sectors.
                    filterList.moveCheckState(from, to);

                    saveFilterToPreferences();
                }
            }
        });

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item click saves the list's current check state for the selected tab.
                saveFilterToPreferences();
            }
        });

        filterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void setData() {
        int tab = settingsBar.getSelectedTab();
        // Any tab value other than 0 and 1 leaves the list and the controls as they are.
        switch (tab) {
            // brochures tab
            case 0:
                setBrochureData();
                sortLabel.setVisibility(View.VISIBLE);
                sort.setVisibility(View.VISIBLE);
                topProducts.setVisibility(View.VISIBLE);
                break;

            // shops tab
            case 1:
                setShopData();
                sortLabel.setVisibility(View.GONE);
                sort.setVisibility(View.GONE);
                topProducts.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * setChecked fires onCheckedChanged when the state differs, which writes the same value back
     * and posts a TopProductsChangeEvent.
     */
    private void setBrochureData() {
        // set the sort
        sort.setSortValue(preferences.getString("settings.brochure.sort", "top"));

        // set the top products checkbox
        topProducts.setChecked(preferences.getBoolean("settings.topproducts", false));

        setFilterData(0);
    }

    private void setShopData() {
        setFilterData(1);
    }

    private void setFilterData(int tab) {
        // load all saved categories sorted
        List<Sector> sectors = getSortedSectors(tab);

        // set the categories to the list
        adapter.clear();
        // The adapter is cleared and refilled in the saved order before checks are applied,
        // because the checks are set by position.
        adapter.addAll(sectors);

        // check the categories that should be checked
        List<Long> checked = getChecked(tab);

        setCheckedFilterItems(checked);
    }

    private void setCheckedFilterItems(List<Long> checked) {
        // An empty checked list means all sectors are checked; these checks are not saved here, so
        // the preference stays empty until the user edits the list.
        if (checked.size() == 0) {
            // check all when no entries in the preferences
            selectDeselectAllFilter(true);
        } else {
            for (int i = 0, size = adapter.getCount(); i < size; i++) {
                Sector sector = adapter.getItem(i);
                long id = sector.getId();
                // Sectors whose ids are missing from checked are unchecked; checked ids with no
                // sector in the list are ignored.
                filterList.setItemChecked(i, (checked.contains(id)));
            }
        }
    }

    /**
     * Returns all sectors with the order they appear in the filter list of the settings screen.
     * <p>
     * From the <code>preference</code> <b>filter.brochure.sorting</b> or
     * <b>filter.shops.sorting</b> all sectors id's in sorted order are loaded as list.
     * The list is sorted in the same order like it is saved to the preferences.<br>
     * Some sectors could not exist in the sorting <code>preference</code>.<br>
     * These sectors later get included at the end.
     *
     * @param tab The tab that defines whether brochure or shop sectors should be loaded.
     * @return The sorted sectors list.
     */
    List<Sector> getSortedSectors(int tab) {
        SectorManager sectorMgr = SectorManager.getInstance();
        List<Long> sorting = getSorting(tab);
        List<Sector> sectors = Lists.newArrayList();
        // Example: saved sorting [5, 9, 3] and known sectors 3, 5 and 7. The loop adds 5, skips
        // the unknown 9 and adds 3. removeAll leaves [7], which is appended, giving [5, 3, 7].
        if (sorting != null && sorting.size() > 0) {
            // just copy all sectors, which are included in the sorting
            // of the preferences in the same order
            for (Long id : sorting) {
                Sector sector = sectorMgr.get(id);
                if (sector != null) {
                    sectors.add(sector);
                }
            }
            // there could be sectors known to the sector manager
            // but not included in the sorting in the preferences
            // these appear at the end of the list
            ArrayList<Sector> sectorDiff = Lists.newArrayList(sectorMgr.getAll());
            // removeAll matches sectors with equals.
            sectorDiff.removeAll(sectors);
            sectors.addAll(sectorDiff);
        } else {
            // just copy all sectors
            for (Sector sector : sectorMgr.getAll()) {
                sectors.add(sector);
            }
        }
        return sectors;
    }

    private void saveFilterToPreferences() {
        int tab = settingsBar.getSelectedTab();
        List<Long> sorting = Lists.newArrayList();
        List<Long> checked = Lists.newArrayList();

        // Positions missing from the array count as unchecked through get(i, false).
        SparseBooleanArray checkedArray = filterList.getCheckedItemPositions();

        // load all IDs checked and sorted
        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            Sector sector = adapter.getItem(i);
            long id = sector.getId();
            // sorting gets every id in list order, and checked gets only the checked ones. For
            // example, a list A, B, C with only B checked stores sorting A, B, C and checked B.
            sorting.add(id);

            if (checkedArray.get(i, false)) {
                checked.add(id);
            }
        }

        // save the IDs to the preference
        if (tab == 0) {
            // A tab other than 0 or 1 writes nothing, but the event is still posted.
            preferences.putIterables("filter.brochure.checked", checked);
            preferences.putIterables("filter.brochure.sorting", sorting);
        } else if (tab == 1) {
            preferences.putIterables("filter.shops.checked", checked);
            preferences.putIterables("filter.shops.sorting", sorting);
        }

        EventBus.getDefault().post(new Event.FilterChangeEvent(tab));
    }

    private List<Long> getSorting(int tab) {
        // Tab 0 reads the brochure key; every other tab value reads the shops key.
        return tab == 0 ?
                preferences.getLongs("filter.brochure.sorting") :
                preferences.getLongs("filter.shops.sorting");
    }

    private List<Long> getChecked(int tab) {
        return tab == 0 ?
                preferences.getLongs("filter.brochure.checked") :
                preferences.getLongs("filter.shops.checked");
    }

    private void selectDeselectAllFilter(boolean select) {
        // Checks rows only; callers that need the state stored call saveFilterToPreferences
        // afterwards.
        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            filterList.setItemChecked(i, select);
        }
    }
}
