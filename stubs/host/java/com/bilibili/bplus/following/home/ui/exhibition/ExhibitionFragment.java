// Host app stand-in: the following page fragment, whose view starts with the page toolbar.
package com.bilibili.bplus.following.home.ui.exhibition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class ExhibitionFragment extends Fragment {
    /** The host's resource ids of the toolbar views. */
    public static final int FO_PUBLISH_MENU = 0x7f080000, NAV_TOP_BAR = 0x7f080001,
            TITLE = 0x7f080002, TOOLBAR_TABS = 0x7f080003;

    /** Kept across view re-creation: a second onCreateView returns the same view. */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            LinearLayout page = new LinearLayout(inflater.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.addView(onCreateToolbar(inflater.getContext()));
            rootView = page;
        }
        return rootView;
    }

    /** The toolbar: tab strip, title and publish menu in one ConstraintLayout. */
    protected View onCreateToolbar(Context context) {
        Toolbar bar = new Toolbar(context);
        bar.setId(NAV_TOP_BAR);
        ConstraintLayout row = new ConstraintLayout(context);
        DynamicTabStrip tabs = new DynamicTabStrip(context);
        tabs.setId(TOOLBAR_TABS);
        row.addView(tabs, constrained(ViewGroup.LayoutParams.WRAP_CONTENT, true, true));
        TextView title = new TextView(context);
        title.setId(TITLE);
        title.setText("动态");
        row.addView(title, constrained(ViewGroup.LayoutParams.WRAP_CONTENT, true, true));
        ImageView publish = new ImageView(context);
        publish.setId(FO_PUBLISH_MENU);
        row.addView(publish, constrained(ViewGroup.LayoutParams.WRAP_CONTENT, false, true));
        bar.addView(row, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return bar;
    }

    private static ConstraintLayout.LayoutParams constrained(int width, boolean start, boolean end) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (start) params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        if (end) params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        return params;
    }
}
