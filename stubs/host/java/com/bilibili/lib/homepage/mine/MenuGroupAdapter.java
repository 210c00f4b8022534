// Host app stand-in: the mine page's menu, one card per group holding a list of its rows.
package com.bilibili.lib.homepage.mine;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MenuGroupAdapter extends RecyclerView.Adapter<MenuGroupAdapter.GroupHolder> {
    private final List<MenuGroup> groups;

    public MenuGroupAdapter(List<MenuGroup> groups) {
        this.groups = groups;
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GroupHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
        MenuGroup group = groups.get(position);
        holder.title.setText(group.title);
        holder.items.setItems(group.itemList);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final MenuItemAdapter items = new MenuItemAdapter(null);

        GroupHolder(LinearLayout card) {
            super(card);
            title = new TextView(card.getContext());
            card.addView(title);
            RecyclerView rows = new RecyclerView(card.getContext());
            rows.setLayoutManager(new LinearLayoutManager(card.getContext()));
            rows.setAdapter(items);
            card.addView(rows);
        }
    }
}
