/*
 * Reports whether a weak reference exists and still points to an object.
 */
package com.elvalio.itelmobiledialer.ims.tenor.tools.reference;

import java.lang.ref.WeakReference;

public abstract class ReferenceUtils
{
    public static <T> boolean isAlive(WeakReference<T> ref)
    {
        return ref != null && ref.get() != null;
    }
}
