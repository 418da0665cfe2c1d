// Stand-in for the measurement library's upload eligibility value (not the real class): written from its callers.
package com.google.android.gms.internal.measurement;

public enum zzih {
    CLIENT_UPLOAD_ELIGIBLE
}
