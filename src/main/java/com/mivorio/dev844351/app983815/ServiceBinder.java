/*
 * Wraps a service in a WeakReference to hand out from onBind; clients read serviceReference.get(),
 * which turns null once the service is collected.
 */
package com.mivorio.dev844351.app983815;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a connection
 * kept after the service is gone does not keep it alive; callers null-check get().
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service ) {
		serviceReference = new WeakReference<T>( service );
	}
}
