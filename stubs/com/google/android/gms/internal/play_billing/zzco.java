// Stand-in for the Play Billing library's internal class zzco, not the real one.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class zzco {
    public static <E> List<E> zzl() {
        return Collections.emptyList();
    }
}
