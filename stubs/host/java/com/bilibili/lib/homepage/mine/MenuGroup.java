// Host app stand-in: a group of rows on the mine page, as the host's menu API gives it.
package com.bilibili.lib.homepage.mine;

import java.util.List;

public class MenuGroup {
    public String title;
    public List<Item> itemList;

    /** One row of a group; a tap opens its uri. */
    public static class Item {
        public long id;
        public String title;
        public String uri;
        public int needLogin;
        public int visible;
        public int iconResId;
    }
}
