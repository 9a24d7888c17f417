/*
 * Reports whether the app may draw overlay windows, choosing the check by SDK level. API 19 and
 * below always pass. API 20 to 22 query the app-ops service through reflection. API 23 and up ask
 * Settings.canDrawOverlays.
 */
package com.torvalia.qingshu.util

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import java.lang.reflect.Field

object FloatPermissionChecker {


    /**
     * 判断是否有悬浮窗权限
     */
    fun hasFloatPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT <= 19) {//4.4及以下
            return true;
        } else {
            if (Build.VERSION.SDK_INT < 23) {//6.0以下
                try {
                    // Reflection reaches the app-ops service and its checkOp method, passes op
                    // code 24 as is, and compares the returned mode with MODE_ALLOWED read from
                    // the class.
                    val clazz: Class<*> = Class.forName("android.content.Context")
                    val field: Field = clazz.getDeclaredField("APP_OPS_SERVICE")
                    field.isAccessible = true
                    // The field is static, so the receiver passed to get is ignored.
                    var value = field.get(clazz)
                    if (value != null && value is String) {
                        val service: Any = clazz.getMethod("getSystemService", String::class.java)
                            .invoke(context, value as String)
                        val appOpsManagerClt: Class<*> = Class.forName("android.app.AppOpsManager")
                        val mode = appOpsManagerClt.getDeclaredField("MODE_ALLOWED")
                        mode.isAccessible = true
                        val method = appOpsManagerClt.getMethod(
                            "checkOp", Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType, String::class.java
                        )
                        val result: Any =
                            method.invoke(service, 24, Binder.getCallingUid(), context.packageName)
                        // Any mode other than MODE_ALLOWED gives false.
                        return result as Int == mode.getInt(appOpsManagerClt)
                    }
                    return false
                } catch (ignore: Exception) {
                }
            } else {//6.0以上
                return Settings.canDrawOverlays(context)
            }
        }
        // Reached only when the reflection on API 20 to 22 throws, because the exception is
        // swallowed, so that failure reports true.
        return true
    }
}
