package com.mivorio.dev712667.app858675;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; they take the service itself from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder a client holds keeps no service alive; get() can return null once the
     * service is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
