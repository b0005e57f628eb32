/*
 * Gives clients in the same process the service object itself through serviceReference.get(),
 * which they must check for null.
 */
package com.selratia.alisan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients: it holds the service itself. The reference is
 * weak, so get() may return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service)
  {
    this.serviceReference = new WeakReference<T>(service);
  }
}
