package com.RaldaRa.FaisalAbdulKarim;

import android.os.Binder;

/**
 * Returned by a service's onBind. A client in the same process gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
