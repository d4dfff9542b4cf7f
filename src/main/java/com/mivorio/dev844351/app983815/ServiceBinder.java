package com.mivorio.dev844351.app983815;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. Clients reach the service through serviceReference; the
 * reference is weak, so get() returns null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
