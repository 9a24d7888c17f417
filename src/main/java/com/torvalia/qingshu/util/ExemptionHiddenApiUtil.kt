/*
 * On Android 9 (API 28) and later, tries to lift the runtime's restrictions on hidden platform
 * APIs for the whole process. It calls Class.forName and Class.getDeclaredMethod through
 * reflection to reach VMRuntime.setHiddenApiExemptions.
 */
package com.torvalia.qingshu.util

import android.os.Build
import java.lang.reflect.Method

object ExemptionHiddenApiUtil {

    fun exemptionAllHiddenApis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val forName = Class::class.java.getDeclaredMethod("forName", String::class.java)
                val getDeclaredMethod = Class::class.java.getDeclaredMethod("getDeclaredMethod"
                        , String::class.java, arrayOf<Class<*>>().javaClass)

                val vmRuntimeClass = forName.invoke(null, "dalvik.system.VMRuntime")
                // The lookup goes through a reflected getDeclaredMethod, so VMRuntime's hidden
                // methods are found from inside java.lang.Class rather than from app code.
                val setHiddenApiExemptions = getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", arrayOf<Class<*>>(Array<String>::class.java)) as Method
                val getRuntime = getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null) as Method
                // The prefix "L" matches every class signature, so all hidden members are
                // exempted. Any failure is silently ignored.
                setHiddenApiExemptions.invoke(getRuntime.invoke(null), arrayOf("L"))
            } catch (e: Throwable) {
            }
        }
    }
}
