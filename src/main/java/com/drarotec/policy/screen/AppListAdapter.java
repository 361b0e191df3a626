/*
 * Binds a list of FilteredAppItem entries to rows that each show an icon, a label and a checkbox.
 * A click on a checkbox flips the item's selected flag in the list, sets the box from that flag
 * and then calls the listener's onSelectionChanged. The constructor stores the list it is given,
 * so the caller reads the selection from the same list object.
 */
package com.drarotec.policy.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    /**
     * The list is stored as given, not copied, so selection changes made here are seen by the code
     * that built the adapter, and getItemCount reports its current size.
     */
    private final ArrayList<CogFilteredAppDndFragment.FilteredAppItem> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onSelectionChanged();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView labelView;
        final CheckBox checkBox;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(2131296764);
            labelView = itemView.findViewById(2131296765);
            checkBox = itemView.findViewById(2131296766);
        }
    }

    @NonNull @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131492941, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        holder.iconView.setImageDrawable(items.get(position).getIcon());
        holder.labelView.setText(items.get(position).getLabel());
        holder.checkBox.setChecked(items.get(position).isSelected());

        // Flips the bound item's selected flag. The box is then set from the stored flag so the
        // view matches the list, and only after that is the listener told.
        holder.checkBox.setOnClickListener(view -> {
            if (items.get(position).isSelected()) {
                items.get(position).setSelected(false);
            }else{
                items.get(position).setSelected(true);
            }
            holder.checkBox.setChecked(items.get(position).isSelected());
            listener.onSelectionChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    AppListAdapter(ArrayList<CogFilteredAppDndFragment.FilteredAppItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }
}
