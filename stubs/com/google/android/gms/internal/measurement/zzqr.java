// Stand-in for the measurement library's feature switch (not the real class): the switch is on.
package com.google.android.gms.internal.measurement;

public final class zzqr {
    public static boolean zzb() {
        return true;
    }
}
