package androidx.lifecycle;

// Sentinel for "no data pending" in LoaderEntry.
public final class a0_2 {
    public static final Object k = new Object();
}
