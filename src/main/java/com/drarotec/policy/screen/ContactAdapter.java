/*
 * Shows contact filter entries as cards, each with a photo, the full name, the number type and the
 * formatted number. The adapter works on the list the fragment passes in, so addItem and
 * removeItem change the fragment's own data and then refresh every row.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {
    private final List<ContactFilterFragment.ContactFilterItem> items;

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView iconView;
        TextView nameView;
        TextView numberView;
        TextView typeView;

        ContactViewHolder(View view) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.contact_card_view);
            this.iconView = (ImageView) view.findViewById(R.id.contact_imageView);
            this.nameView = (TextView) view.findViewById(R.id.contact_name);
            this.typeView = (TextView) view.findViewById(R.id.contact_number_type);
            this.numberView = (TextView) view.findViewById(R.id.contact_number);
        }
    }

    ContactAdapter(List<ContactFilterFragment.ContactFilterItem> contacts) {
        this.items = contacts;
    }

    // Adds the item unless an equal one is already listed
    void addItem(ContactFilterFragment.ContactFilterItem item) {
        // Equality compares the name's full text and the number's formatted text, so the same
        // person and number picked twice is listed once.
        for (ContactFilterFragment.ContactFilterItem check : this.items) {
            if (item.equals(check)) {
                return;
            }
        }
        this.items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes by position and returns the removed item so the caller can delete its image; the
     * refresh runs only when a non-null item came out.
     */
    ContactFilterFragment.ContactFilterItem removeItem(int index) {
        ContactFilterFragment.ContactFilterItem item = this.items.remove(index);
        if (item != null) {
            notifyDataSetChanged();
        }
        return item;
    }

    public void bindItem(ContactViewHolder holder, int position) {
        // loadImage reads the image from disk, or uses the built-in placeholder, on every bind;
        // nothing is cached here.
        holder.iconView.setImageDrawable(this.items.get(position).loadImage());
        holder.nameView.setText(this.items.get(position).getContact().getFullName());
        holder.typeView.setText(this.items.get(position).getNumber().getLocalizedType());
        holder.numberView.setText(this.items.get(position).getNumber().getFormattedNumber());
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_cardview, parent, false);
        return new ContactViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are always created by onCreateViewHolder as ContactViewHolder, so the cast
        // holds.
        bindItem((ContactViewHolder) holder, position);
    }
}
