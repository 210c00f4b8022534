// Host app stand-in: the repeated feed items of a DynAllReply.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DynamicList implements Serializable {
    private List<DynamicItem> list_;

    public DynamicList(List<DynamicItem> list) {
        list_ = Collections.unmodifiableList(new ArrayList<>(list));
    }

    public List<DynamicItem> getListList() {
        return list_;
    }

    public Builder toBuilder() {
        return new Builder(list_);
    }

    public static final class Builder {
        private final List<DynamicItem> list;

        private Builder(List<DynamicItem> list) {
            this.list = new ArrayList<>(list);
        }

        public Builder clearList() {
            list.clear();
            return this;
        }

        /**
         * Accepts null elements, unlike generated protobuf addAll, which throws
         * NullPointerException.
         */
        public Builder addAllList(Iterable<? extends DynamicItem> values) {
            for (DynamicItem value : values) list.add(value);
            return this;
        }

        public DynamicList build() {
            return new DynamicList(list);
        }
    }
}
