// Stand-in for the measurement library's result receiver interface (not the real class): written from its callers.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

public interface zzcy {
    void zze(Bundle result) throws RemoteException;
}
