// Host app stand-in: the HD build's mine page, its menu (groups, or rows without groups) in a RecyclerView.
package tv.danmaku.bilibilihd.ui.main.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bilibili.lib.homepage.mine.MenuGroup;
import com.bilibili.lib.homepage.mine.MenuGroupAdapter;
import com.bilibili.lib.homepage.mine.MenuItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class HdHomeUserCenterFragment extends Fragment {
    /** The menu as the host's API gave it: groups, or on layouts without groups only rows. */
    public final List<MenuGroup> groups = new ArrayList<>();
    public final List<MenuGroup.Item> items = new ArrayList<>();
    private RecyclerView list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(groups.isEmpty() ? new MenuItemAdapter(items) : new MenuGroupAdapter(groups));
        root.addView(list);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the menu has arrived
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the page is refreshed each time it shows
        list.getAdapter().notifyDataSetChanged();
    }
}
