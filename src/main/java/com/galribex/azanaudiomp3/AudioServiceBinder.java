package com.galribex.azanaudiomp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. A client gets the service itself from
 * serviceReference. The reference is weak, so a binder still held by a client does not keep a
 * destroyed service alive, and get() then yields null.
 */
public class AudioServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
