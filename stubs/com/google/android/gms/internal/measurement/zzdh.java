// Stand-in for the measurement library's launch parameters (not the real class): written from its callers.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class zzdh {
    public final long zza;
    public final String zze;
    public final Bundle zzg;

    public zzdh(long timestamp, String origin, Bundle consent) {
        zza = timestamp;
        zze = origin;
        zzg = consent;
    }
}
