/*
 * Shows a list of app filter entries as cards in a RecyclerView, one card per item, each with an
 * icon, the app name, and a badge and detail line when the entry carries a bundle id. The adapter
 * holds the caller's own list rather than a copy, so whoever owns that list must call
 * notifyDataSetChanged after editing it. Icons come either from a built-in drawable or from PNG
 * files in a directory resolved once when the adapter is built.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppFilterAdapter extends RecyclerView.Adapter {
    private final String appIconDir;
    private final Context context;
    /**
     * The same list object the fragment edits; items are read by position on each bind and are
     * never copied here.
     */
    private final List<AppFilterFragment.AppFilterItem> items;

    class AppViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView iconView;
        TextView nameView;
        TextView detailView;
        TextView badgeView;

        AppViewHolder(View view) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.cardview);
            this.iconView = (ImageView) view.findViewById(R.id.imageView);
            this.nameView = (TextView) view.findViewById(R.id.nameView);
            this.badgeView = (TextView) view.findViewById(R.id.badgeView);
            this.detailView = (TextView) view.findViewById(R.id.detailView);
        }
    }

    AppFilterAdapter(Context context2, List<AppFilterFragment.AppFilterItem> items2) {
        this.context = context2;
        this.items = items2;
        this.appIconDir = resolveDir("appIcons");
    }

    private String resolveDir(String type) {
        return SessionUtils.getFile(type);
    }

    /**
     * The name app_generic picks the built-in placeholder drawable, and any other name is read
     * from disk; Drawable.createFromPath gives null when the file can't be decoded, which leaves
     * the icon empty.
     */
    private Drawable loadIcon(Context context2, String fileName) {
        if (fileName.equals("app_generic"))
            return context2.getResources().getDrawable(R.drawable.app_generic, null);
        return Drawable.createFromPath(iconPath(fileName));
    }

    /**
     * Icon names are stored without an extension; for "mail" this gives appIconDir + "/mail.png".
     */
    private String iconPath(String fileName) {
        return this.appIconDir + "/" + fileName + ".png";
    }

    public void bindItem(AppViewHolder holder, int position) {
        holder.iconView.setImageDrawable(loadIcon(this.context, this.items.get(position).iconFileName));
        holder.nameView.setText(this.items.get(position).appName);

        // A null bundle id marks the placeholder row; the else branch must reset the badge and the
        // detail text, because a recycled holder would otherwise keep the previous row's values.
        if (this.items.get(position).bundleId != null) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.detailView.setText(this.items.get(position).bundleId);
        } else {
            holder.badgeView.setVisibility(View.GONE);
            holder.detailView.setText("");
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_cardview, parent, false);
        return new AppViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AppViewHolder) holder, position);
    }
}
