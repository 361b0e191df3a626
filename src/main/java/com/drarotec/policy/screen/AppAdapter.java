/*
 * Binds a list of AppItem objects to a RecyclerView, showing each label with its icon and passing
 * the package name to a CallNotifier when the icon is tapped. The list is held by reference, so
 * changes made by its owner show on the next bind.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import app.solrarix.CallNotifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.task.TaskId;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter {

    public class AppViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public ImageView iconView;

        public AppViewHolder(View view) {
            super(view);
            labelView = view.findViewById( R.id.applbl);
            iconView = view.findViewById( R.id.appicon);
        }
    }

    /**
     * Every element must be an AppItem, because bindItem casts it unchecked.
     */
    private ArrayList items;

    private Context context;

    /**
     * Set only in onCreateViewHolder, which runs before any bind, so a click never finds it null;
     * each new holder replaces it.
     */
    private CallNotifier appLauncher;

    public AppAdapter(ArrayList data) {
        this.items = data;
    }

    public void bindItem(AppAdapter.AppViewHolder holder, int index) {

        final AppItem item = (AppItem) this.items.get(index);

        holder.labelView.setText( item.getLabel());

        if(item.getIcon() != null) {
            holder.iconView.setImageDrawable( item.getIcon());
        } else {
            // The system default app icon stands in when an item has no icon.
            holder.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // A new listener is set on every bind, so a recycled holder always launches the item
        // currently shown.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appLauncher.notifyCall(item.getPackageName(), null);
            }
        });

    }

    @Override
    public AppAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from( parent.getContext());
        View launcherView = inflater.inflate( R.layout.app_launcher, parent, false);
        AppViewHolder item = new AppViewHolder( launcherView);

        this.context = parent.getContext();
        this.appLauncher = new CallNotifier( TaskId.ANON);
        return item;
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem( (AppAdapter.AppViewHolder) holder, position);

    }
}
