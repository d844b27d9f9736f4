package com.valvotia.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The one binder that AudioService and AudioCacheService hand to their clients. It holds the
 * service weakly, so a client that keeps the binder past onServiceDisconnected doesn't keep the
 * service alive; serviceRef.get() may therefore return null.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
