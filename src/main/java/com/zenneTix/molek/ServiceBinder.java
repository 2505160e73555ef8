/*
 * Wraps a service in a Binder for local binding; clients read reference and must check get() for
 * null once the service is gone.
 */
package com.zenneTix.molek;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A Binder that hands a bound client the service itself. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
