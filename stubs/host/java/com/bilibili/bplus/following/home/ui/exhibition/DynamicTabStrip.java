// Host app stand-in: the following page's tab strip (all / video ... tabs).
package com.bilibili.bplus.following.home.ui.exhibition;

import android.content.Context;
import android.widget.LinearLayout;

public class DynamicTabStrip extends LinearLayout {
    public DynamicTabStrip(Context context) {
        super(context);
    }
}
