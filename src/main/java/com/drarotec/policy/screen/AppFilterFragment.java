/*
 * Lets the user view and replace the set of apps in a package filter, kept as a JSON array of
 * objects with appName, bundleId and iconFileName. parseFilters fills the list before the view is
 * built; onCreateView then hands that same list to an AppFilterAdapter, and onAppsSelected edits
 * it in place so the adapter sees the change. When the list would be empty it holds a single
 * placeholder item whose bundle id is null, and submit leaves that placeholder out, so an empty
 * selection is sent as an empty array under the key AcornPackageFilter.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.defect.AppLogger;

import config.Constants;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppFilterFragment extends Fragment implements Submittable, AppSelectionListener {
    private AppFilterAdapter adapter;
    /**
     * When true, the replace menu item is hidden; see onPrepareOptionsMenu.
     */
    private boolean enabled = false;
    private List<AppFilterItem> items;
    private final AppLogger log = new AppLogger(Constants.SCREEN_LOG_TAG);
    private OnValueChangedListener host;

    /**
     * Serializable so the whole list can be put into the saved-state bundle.
     */
    static class AppFilterItem implements Serializable {
        String appName;
        String bundleId;
        String iconFileName;

        AppFilterItem(String iconName, String name, String bundleId2) {
            this.iconFileName = iconName;
            this.appName = name;
            this.bundleId = bundleId2;
        }
    }

    /** The system re-creates a shown page with this; onCreate takes its host and list back. */
    public AppFilterFragment() {
    }

    private AppFilterFragment(OnValueChangedListener host2) {
        this.host = host2;
    }

    static AppFilterFragment newInstance(OnValueChangedListener host2) {
        return new AppFilterFragment(host2);
    }

    /**
     * Replaces the list from JSON; a decode error is logged and keeps the items read before it.
     * Example: "[]" yields no items, so the list becomes the single allow placeholder with icon
     * app_generic.
     */
    void parseFilters(Context context, String input) {
        this.items = new ArrayList();
        try {
            JsonArray array = new JsonArray(input);
            for (int i = 0; i < array.length(); i++) {
                this.items.add(new AppFilterItem(array.getJsonObject(i).getString("iconFileName"), array.getJsonObject(i).getString("appName"), array.getJsonObject(i).getString("bundleId")));
            }
        } catch (JsonException e) {
            this.log.error(this, "unable to decode JSON package filter: " + input, e);
        }
        if (this.items.isEmpty()) {
            this.items.add(new AppFilterItem("app_generic", context.getString(R.string.filtered_app_allow), null));
        }
    }

    void setEnabled(boolean enabled2) {
        this.enabled = enabled2;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system re-created is hosted by the page below it and shows its saved list.
        if (this.host == null && savedInstanceState != null) {
            this.host = (OnValueChangedListener) ContainerFragment.pageBelow(this);
            this.items = (List<AppFilterItem>) savedInstanceState.getSerializable("items");
        }
        // Needed for the options-menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the field is only known as a List, and putSerializable
        // needs a Serializable value.
        outState.putSerializable("items", new ArrayList<>(this.items));
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_replace, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.app_list, container, false);
        if (view == null) {
            this.log.warn(this, "view is null cannot continue to initialize fragment");
            return null;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // items must already be set, by parseFilters or by the saved-state restore in onCreate,
        // since the adapter keeps this reference.
        AppFilterAdapter appFilterAdapter = new AppFilterAdapter(getContext(), this.items);
        this.adapter = appFilterAdapter;
        recyclerView.setAdapter(appFilterAdapter);
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_replace) {
            return super.onOptionsItemSelected(item);
        }
        Fragment parent = getParentFragment();
        if (parent instanceof ContainerFragment) {
            CogFilteredAppDndFragment fragment = CogFilteredAppDndFragment.newInstance(this, 1);
            // A list that is only the placeholder is passed as an empty selection, so the picker
            // starts with nothing chosen; any other list is passed in full.
            if (this.items.size() != 1 || this.items.get(0).bundleId != null) {
                fragment.restoreSelection(this.items.toArray(new AppFilterItem[0]));
            } else {
                fragment.restoreSelection(new AppFilterItem[0]);
            }
            ((ContainerFragment) parent).showFragment(fragment);
        }
        // The replace item is consumed even when the parent is not a ContainerFragment.
        return true;
    }

    @Override // androidx.fragment.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        // The add group is always hidden on this page.
        menu.setGroupVisible(R.id.menu_add, false);
        if (this.enabled) {
            menu.findItem(R.id.menu_replace).setVisible(false);
        } else {
            menu.findItem(R.id.menu_replace).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override // com.drarotec.policy.screen.Submittable
    public boolean submit() {
        JsonArray packageArray = new JsonArray();
        for (AppFilterItem item : this.items) {
            // Skips items with a null bundle id, such as the placeholder.
            if (!(item.bundleId == null)) {
                JsonObject appObject = new JsonObject();
                try {
                    appObject.put("appName", item.appName);
                    appObject.put("bundleId", item.bundleId);
                    appObject.put("iconFileName", item.iconFileName);
                } catch (JsonException ex) {
                    AppLogger appLogger = this.log;
                    appLogger.error(this, "unable to encode app element for app name: " + item.appName, ex);
                }
                packageArray.put(appObject);
            }
        }
        // Always reports the result to the host and returns true; the keys match those
        // parseFilters reads, so the value parses back to the same items.
        this.host.onValueChanged("AcornPackageFilter", packageArray.toString());
        return true;
    }

    @Override // com.drarotec.policy.screen.AppSelectionListener
    public void onAppsSelected(AppFilterItem[] apps) {
        // Edited in place rather than replaced, because the adapter holds this same list object;
        // an empty array falls back to the placeholder.
        this.items.clear();
        this.items.addAll(Arrays.asList(apps));
        if (this.items.isEmpty()) {
            this.items.add(new AppFilterItem("app_generic", getString(R.string.filtered_app_allow), null));
        }
        this.adapter.notifyDataSetChanged();
    }
}
