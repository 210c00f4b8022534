// Host app stand-in: the following feed's reply message (this stand-in's wire form is Java serialization).
package com.bapis.bilibili.app.dynamic.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class DynAllReply implements Serializable {
    private DynamicList dynamicList_;

    public DynAllReply(DynamicList dynamicList) {
        dynamicList_ = dynamicList;
    }

    /**
     * Returns null when no list was set, unlike a generated protobuf getter, which gives the
     * default instance.
     */
    public DynamicList getDynamicList() {
        return dynamicList_;
    }

    public static DynAllReply parseFrom(byte[] data) throws IOException {
        return parseFrom(new ByteArrayInputStream(data));
    }

    public static DynAllReply parseFrom(InputStream input) throws IOException {
        try {
            return (DynAllReply) new ObjectInputStream(input).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not a DynAllReply", e);
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(out)) {
            stream.writeObject(this);
        }
        return out.toByteArray();
    }

    public Builder toBuilder() {
        return new Builder(dynamicList_);
    }

    public static final class Builder {
        private DynamicList dynamicList;

        private Builder(DynamicList dynamicList) {
            this.dynamicList = dynamicList;
        }

        /**
         * Accepts null, unlike a generated protobuf setter, which throws NullPointerException.
         */
        public Builder setDynamicList(DynamicList value) {
            dynamicList = value;
            return this;
        }

        public DynAllReply build() {
            return new DynAllReply(dynamicList);
        }
    }
}
