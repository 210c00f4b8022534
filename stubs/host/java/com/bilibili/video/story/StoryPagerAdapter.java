// Host app stand-in: the story pager's adapter; each card shows its title and the uploader's avatar.
package com.bilibili.video.story;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class StoryPagerAdapter extends RecyclerView.Adapter<StoryPagerAdapter.CardHolder> {
    private final List<StoryDetail> items = new ArrayList<>();

    /** A page of the feed has arrived. */
    public void append(List<StoryDetail> page) {
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    public StoryDetail getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout card = new FrameLayout(parent.getContext());
        card.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = new TextView(parent.getContext());
        card.addView(title, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        ImageView avatar = new ImageView(parent.getContext());
        avatar.setContentDescription("UP主头像");
        card.addView(avatar, new FrameLayout.LayoutParams(48, 48, Gravity.END | Gravity.CENTER_VERTICAL));
        return new CardHolder(card, title);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.title);
    }

    public static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        StoryDetail item;

        CardHolder(FrameLayout card, TextView title) {
            super(card);
            this.title = title;
        }
    }
}
