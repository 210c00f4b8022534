// Host app stand-in: the story (vertical video) page, a pager of full-screen cards.
package com.bilibili.video.story;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StoryVideoActivity extends Activity {
    private RecyclerView pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new RecyclerView(this);
        pager.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        pager.setAdapter(new StoryPagerAdapter());
        setContentView(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public RecyclerView getPager() {
        return pager;
    }
}
