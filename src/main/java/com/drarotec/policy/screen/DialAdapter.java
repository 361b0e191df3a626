/*
 * Binds a list of DialItem objects to a RecyclerView, showing each label and icon and passing the
 * item's number to a CallNotifier when the icon is tapped. The list is kept by reference rather
 * than copied, so changes made by its owner appear on the next bind.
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

public class DialAdapter extends RecyclerView.Adapter {

    public class DialViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public ImageView iconView;

        public DialViewHolder(View view) {
            super(view);
            labelView = view.findViewById( R.id.dialpadlbl);
            iconView = view.findViewById( R.id.dialpadicon);
        }
    }

    /**
     * Every element must be a DialItem, because bindItem casts each one unchecked.
     */
    private ArrayList items;

    private Context context;

    /**
     * Created in onCreateViewHolder before any bind, so clicks never see null; each new holder
     * replaces the instance.
     */
    private CallNotifier dialer;

    public DialAdapter(ArrayList data) {
        this.items = data;
    }

    public void bindItem(DialAdapter.DialViewHolder holder, int index) {

        final DialItem item = (DialItem) this.items.get(index);

        holder.labelView.setText( item.getLabel());
        if(item.getIcon() == null) {
            // Falls back to the system call icon when the item has no icon of its own.
            holder.iconView.setImageResource(android.R.drawable.sym_action_call);
        } else {
            holder.iconView.setImageDrawable( item.getIcon());
        }

        // Replaced on every bind, so a recycled holder dials the number of the item it currently
        // shows.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = item.getNumber();
                dialer.notifyNumber( number);
            }
        });

    }

    @Override
    public DialAdapter.DialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from( parent.getContext());
        View launcherView = inflater.inflate( R.layout.dial_launcher, parent, false);
        DialViewHolder item = new DialViewHolder( launcherView);

        this.context = parent.getContext();
        this.dialer = new CallNotifier(TaskId.ANON);
        return item;
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list at call time.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem( (DialViewHolder) holder, position);

    }
}
