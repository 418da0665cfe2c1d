package measurement

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import base.Component
import com.google.android.gms.internal.measurement.zzcy

/** Helpers for the measurement app: permissions, app ids and answers to callers. */
class MeasurementUtils(app: AppMeasurementImpl) : Component(app) {
    private var permissions: Set<String> = emptySet()

    /** Reads the permissions the app asks for, once. */
    fun prepareUtils() {
        val context = app.context
        permissions = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.toSet() ?: emptySet()
    }

    fun hasPermission(permission: String) = permission in permissions

    fun isFastDebugApp(appId: String?, debugApp: String?) = !debugApp.isNullOrEmpty() && debugApp == appId

    fun supportsTriggerUris() = Build.VERSION.SDK_INT >= 30

    /** Whether a stored GMP or AdMob app id differs from the current one. */
    fun appIdsChanged(gmpAppId: String?, oldGmpAppId: String?, admobAppId: String?, oldAdmobAppId: String?) =
        (!oldGmpAppId.isNullOrEmpty() && gmpAppId != oldGmpAppId) ||
            (!oldAdmobAppId.isNullOrEmpty() && admobAppId != oldAdmobAppId)

    fun deliverLong(receiver: zzcy?, value: Long) {
        try {
            receiver!!.zze(Bundle().apply { putLong("r", value) })
        } catch (e: RemoteException) {
            app.logger.warning.logValue(e, "Error returning long value to wrapper")
        }
    }
}
