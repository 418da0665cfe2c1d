// Stand-in for the measurement library's string result callback (not the real class): written from its callers.
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

public interface zzdb {
    void zzb(String value) throws RemoteException;
}
