// Stand-in for the host-facing measurement service (not the real class): the host creates it and calls in.
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.os.RemoteException;
import app.runner.DispatchRunnable;
import com.google.android.gms.internal.measurement.zzdb;
import com.google.android.gms.internal.measurement.zzdh;
import futures.InterceptorCallback;
import measurement.AppMeasurementImpl;

public class AppMeasurementDynamiteService {
    public AppMeasurementImpl a;

    public void initialize(Context context, zzdh params) {
        a = AppMeasurementImpl.getInstance(context, params);
    }

    public void getAppInstanceId(zzdb callback) {
        a.worker.post(new DispatchRunnable(14, callback, this));
    }

    public void setEventInterceptor(InterceptorCallback interceptor) {
        a.worker.post(new DispatchRunnable(22, this, interceptor));
    }

    /** Answers the caller with the app instance id of the service's measurement app. */
    public static void $r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc(AppMeasurementDynamiteService service, zzdb callback) {
        try {
            callback.zzb(service.a.consentManager.appInstanceId.get());
        } catch (RemoteException e) {
            service.a.logger.error.logValue(e, "Failed to return app instance id");
        }
    }
}
