// Host app stand-in: the pink build's player network toast service (class and member names obfuscated), whose free-data toast is a compiled suspend function.
package com.bilibili.ship.theseus.united.player.mediaplay.network;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class d {
    private final Context context;

    public d(Context context) {
        this.context = context;
    }

    /** Shows the free-data toast; the compiled form of a suspend function returning Unit. */
    public final Object a(ContinuationImpl continuation) {
        Toast.makeText(context, "正在使用免流服务播放，不消耗流量", Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
