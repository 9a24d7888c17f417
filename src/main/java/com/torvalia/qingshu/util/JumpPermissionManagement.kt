package com.torvalia.qingshu.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the system page where the user grants this app's permissions: the permission editor of
 * the phone maker's security app where one is known (Huawei, Xiaomi, Meizu, OPPO, vivo), otherwise
 * the app's details page in the system settings.
 */
object JumpPermissionManagement {

    /**
     * @param activity the screen that opens the page
     * @param finishActivity whether to close that screen once the page is opened
     */
    @JvmStatic
    fun start(activity: Activity, finishActivity: Boolean) {
        val packageName = activity.packageName
        val opened = vendorIntents(packageName).any { tryStart(activity, it) } ||
                tryStart(activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))) ||
                tryStart(activity, Intent(Settings.ACTION_SETTINGS))
        if (opened && finishActivity) {
            activity.finish()
        }
    }

    private fun vendorIntents(packageName: String): List<Intent> {
        return when (Build.MANUFACTURER.lowercase()) {
            "huawei", "honor" -> listOf(
                Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"))
                    .putExtra("packageName", packageName)
            )
            "xiaomi" -> listOf(
                Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .putExtra("extra_pkgname", packageName),
                Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                    .putExtra("extra_pkgname", packageName)
            )
            "meizu" -> listOf(
                Intent("com.meizu.safe.security.SHOW_APPSEC")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("packageName", packageName)
            )
            "oppo" -> listOf(
                Intent().setComponent(ComponentName("com.coloros.securitypermission", "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity"))
                    .putExtra("packageName", packageName)
            )
            "vivo" -> listOf(
                Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
                    .setAction("secure.intent.action.softPermissionDetail")
                    .putExtra("packagename", packageName)
            )
            else -> emptyList()
        }
    }

    /**
     * Starts the intent; false when no activity handles it or it is not open to other apps
     * (ActivityNotFoundException, SecurityException).
     */
    private fun tryStart(activity: Activity, intent: Intent): Boolean {
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
