// Host app stand-in: the HD build's player network toast service (member names obfuscated), whose toasts are compiled suspend functions.
package com.bilibili.ship.theseus.united.player.mediaplay.network;

import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class NetworkShowToastService {
    private final Context context;
    private final Set<String> shown = new HashSet<>();

    public NetworkShowToastService(Context context) {
        this.context = context;
    }

    /** Shows text as a toast, long or short. */
    public final Object a(String text, boolean longDuration, Continuation<? super Unit> continuation) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    /** Shows text as a toast once per service. */
    public final Object b(String text, boolean longDuration, Continuation<? super Unit> continuation) {
        return shown.add(text) ? a(text, longDuration, continuation) : Unit.INSTANCE;
    }
}
