// Host app stand-in: the rows of one mine-page menu group (or of a menu without groups).
package com.bilibili.lib.homepage.mine;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ItemHolder> {
    private List<MenuGroup.Item> items = new ArrayList<>();

    public MenuItemAdapter(List<MenuGroup.Item> items) {
        setItems(items);
    }

    void setItems(List<MenuGroup.Item> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.item = items.get(position);
        ((TextView) holder.itemView).setText(holder.item.title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MenuGroup.Item item;

        ItemHolder(TextView view) {
            super(view);
            view.setOnClickListener(this);
        }

        /** The host opens the row's page through its uri. */
        @Override
        public void onClick(View v) {
            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.uri)));
        }
    }
}
