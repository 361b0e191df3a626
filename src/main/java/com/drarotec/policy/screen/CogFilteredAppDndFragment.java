package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.defect.AppLogger;
import app.defect.Subsystem;

import packages.PackageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 *<p>
 * A fragment that lists the installed user apps and passes the user's app
 * selection to the selection listener.
 *</p>
 *
 */


public class CogFilteredAppDndFragment extends Fragment implements Submittable {


    /** The number of columns in the app list */
    private int columnCount = 1;

    /**
     *  The directory in the file system to store the app icons
     */
    private String iconDir;

    /**
     * The collection of installed app items
     */
    private ArrayList appItems = new ArrayList();


    /**
     * The selected apps, keyed by package name.
     */
    private HashMap selectedApps = new HashMap<>();


    /**
     * Indicates if the user has changed the app selection.
     */
    private boolean selectionChanged = false;


    /**
     * Reports issues when they occur during exception handling.
     */
    private AppLogger reporter;

    /**
     * String.compareTo is case-sensitive, so "Zoom" sorts before "apple" because uppercase letters
     * have lower codes.
     */
    class LabelComparator implements Comparator {

        public int compareByLabel(FilteredAppItem first, FilteredAppItem second) {
            return first.getLabel().compareTo( second.getLabel());
        }

        @Override
        public int compare(Object first, Object second) {
            FilteredAppItem firstItem = (FilteredAppItem) first;
            FilteredAppItem secondItem = (FilteredAppItem) second;

            return compareByLabel( firstItem, secondItem);
        }
    }

    /**
     * The selected flag is seeded from selectedApps when the item is created. After that,
     * setSelected keeps the two in step.
     */
    public class FilteredAppItem {

        private String packageName;
        private String label;
        private Drawable icon;

        private boolean selected;

        public FilteredAppItem(String packageName, String label, Drawable icon, boolean selected) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.selected = selected;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            if(this.selected == true) {
                try {
                    // Each selection writes a new icon file under a random UUID name. The map
                    // entry for the package is replaced, so one package has at most one entry.
                    selectedApps.put(this.packageName, new AppFilterFragment.AppFilterItem( writeIcon( UUID.randomUUID().toString(), this.icon),
                            this.label, this.packageName));
                } catch(IOException ex) {
                    // If writing the icon fails, the app is not added to the selection, the item
                    // is marked unselected and the error is logged.
                    this.selected = false;
                    reporter.error( this, "unable to create package icon image file");
                }
            } else {
                // Deselecting an app with no entry does nothing. Otherwise its icon file is
                // deleted along with the entry.
                AppFilterFragment.AppFilterItem removedApp = (AppFilterFragment.AppFilterItem) selectedApps.remove( this.packageName);
                if(removedApp != null) {
                    deleteIconFile( removedApp.iconFileName);
                }
            }
        }

    }

    private AppSelectionListener selectionStore;


    /**
     * The system re-creates a shown page with this; onCreate takes its listener and selection
     * back. Other instances are created through newInstance.
     */
    public CogFilteredAppDndFragment() {
    }

    private CogFilteredAppDndFragment(AppSelectionListener selectionStore) {
        this.selectionStore = selectionStore;
    }



    /**
     * Returns the file system path for the specified directory name.
     *
     * @param bareFilename                  The directory name
     * @return                              The file system path
     */
    private String sanitizeFileName(String bareFilename) {
        return SessionUtils.getFile( bareFilename);
    }


    /**
     * Writes the specified drawable to a file in PNG format.
     *  @param basename                     The base filename to use for the image
     * @param drawable                          The image extracted from the package app
     * @return                                  The file name of the image file (excluding the file extension)
     */
    private String writeIcon(String basename, Drawable drawable) throws IOException {

        File iconFile = new File( this.iconDir, basename + ".png");

        Bitmap packageImage = toBitmap(drawable);

        FileOutputStream iconWriter = new FileOutputStream( iconFile);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            packageImage.compress(Bitmap.CompressFormat.PNG, 100, iconWriter);
            iconWriter.flush();
        } finally {
            iconWriter.close();
        }

        // The name is returned without ".png". deleteIconFile adds the extension back, so the two
        // must stay in step.
        return basename;

    }


    /**
     * Converts the specified drawable to a bitmap
     *
     * @param drawable                      The drawable to convert
     * @return                              The bitmap
     */
    private static Bitmap toBitmap(Drawable drawable) {
        // A bitmap-backed drawable is used as it is, without redrawing it.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as color drawables reporting -1, are drawn into
        // 1x1. A 48x48 icon gives a 48x48 ARGB_8888 bitmap of 9216 bytes.
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Loads the non-system apps installed on the Android device into the
     * app item list, sorted by label.
     *
     */
    private void loadApps() {
        this.appItems.clear();
        List appList = PackageHelper.getInstalledPackages( this.getActivity().getPackageManager(), 0);
        FilteredAppItem appItem;
        PackageManager appRepo = this.getActivity().getPackageManager();
        for(PackageInfo app : (List<PackageInfo>) appList) {
            // Updated system apps keep FLAG_SYSTEM, so they are left out as well.
            if((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // restoreSelection must run before this, or previously selected apps show as
                // unselected.
                appItem = new FilteredAppItem(app.packageName,
                        app.applicationInfo.loadLabel( appRepo).toString(),
                        app.applicationInfo.loadIcon( appRepo),
                        this.selectedApps.containsKey(app.packageName));
                this.appItems.add( appItem);
            }
        }

        // Items are sorted once after loading, so the adapter sees them in label order.
        Collections.sort( this.appItems, new LabelComparator());
    }

    /**
     * The column count goes through the arguments bundle, and onCreate reads it back.
     */
    public static CogFilteredAppDndFragment newInstance(AppSelectionListener listener, int columnCount) {

        CogFilteredAppDndFragment cf = new CogFilteredAppDndFragment(listener);
        Bundle args = new Bundle();
        args.putInt( "column-count", columnCount);
        cf.setArguments(args);
        return cf;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Deletes the specified icon file from the file system.
     *
     * @param iconFileName                  The file name of the icon file to delete
     */
    private void deleteIconFile(String iconFileName) {
        File iconFile = new File( this.iconDir, iconFileName + ".png");
        iconFile.delete();
    }


    /**
     * Saves the selected apps to the app filter
     */
    private void saveSelection() {
        // The array is a snapshot of the map values, and their order is not defined.
        this.selectionStore.onAppsSelected( (AppFilterFragment.AppFilterItem[]) this.selectedApps.values().toArray( new AppFilterFragment.AppFilterItem[0]));
    }

    /**
     * Extracts the selected apps from the app filter and copies them to
     * the apps selection collection for processing.
     *
     * @param selectedApps  The apps that were selected by the user
     */
    void restoreSelection(AppFilterFragment.AppFilterItem[] selectedApps) {
        // The map is cleared first, so apps missing from the new list do not linger. Items with
        // the same bundleId keep only the last one. No icon files are touched here.
        this.selectedApps.clear();
        for(AppFilterFragment.AppFilterItem item : selectedApps) {
            this.selectedApps.put(item.bundleId, item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system re-created reports to the page below it and keeps its selection.
        if (this.selectionStore == null && savedInstanceState != null) {
            this.selectionStore = (AppSelectionListener) ContainerFragment.pageBelow(this);
            this.selectedApps = (HashMap) savedInstanceState.getSerializable("selected-apps");
        }

        // The icon directory must be set before any item is selected, since writeIcon and
        // deleteIconFile both resolve against it.
        this.iconDir = sanitizeFileName( "appIcons");

        if (getArguments() != null) {
            this.columnCount = getArguments().getInt("column-count");
        }
        // A reporter set earlier is kept; a new one is only made when none exists.
        if(this.reporter == null) {
            this.reporter = new AppLogger(Subsystem.MAIN);
        }
        setHasOptionsMenu( false);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        ActionBar actionBarProvider = activity.getSupportActionBar();
        if(actionBarProvider != null) {
            actionBarProvider.setDisplayHomeAsUpEnabled( true);
        }
        super.onCreateOptionsMenu( menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_cog_filtered_app_dnd,container,false);

        if(view instanceof RecyclerView) {
            Context appContext = view.getContext();
            RecyclerView appList = (RecyclerView) view;
            // A column count of 1 or less, including 0 when no argument was passed, gives a
            // single-column list.
            if(this.columnCount <= 1) {
                appList.setLayoutManager( new LinearLayoutManager( appContext));
            } else {
                appList.setLayoutManager(new GridLayoutManager( appContext, this.columnCount));
            }

            DividerItemDecoration ruler = new DividerItemDecoration(
                    this.getContext(),
                    DividerItemDecoration.VERTICAL);
            appList.addItemDecoration( ruler);

            // Apps are loaded only when the root view is a RecyclerView. Any other layout shows no
            // list.
            loadApps();
            RecyclerView.Adapter dsListener = new AppListAdapter(this.appItems, new AppListAdapter.OnItemClickListener() {
                @Override
                public void onSelectionChanged() {
                    selectionChanged = true;
                }
            });


            appList.setAdapter( dsListener);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is never reset. Once any change is made, every later pause sends the full
        // selection again.
        if(this.selectionChanged == true) {
            saveSelection();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected-apps", this.selectedApps);
    }

    @Override
    public boolean submit() {
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The selection is saved whether the fragment becomes visible or hidden.
        if(this.selectionChanged) {
            // save the selected apps
            saveSelection();
        }
    }

}
