package com.mivorio.dev794332.app1017675;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service (AudioService, AudioCacheService) hands to the screens that bind to
 * it. It holds the service weakly, so a binder kept by a client does not keep a destroyed service
 * alive; clients take the service from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
