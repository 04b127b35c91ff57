/*
 * Reaches the platform's dalvik.system.CloseGuard by reflection, so resource-leak tracking works
 * where that class exists and does nothing elsewhere. create() looks up get, open and warnIfOpen
 * once, and nulls all three if any lookup fails. open() returns a guard object for the caller to
 * keep, which the caller later passes to warnIfOpen().
 */
package unnamed

import java.lang.reflect.Method

/**
 * dalvik.system.CloseGuard 的反射包装类
 */
class CloseGuard(
    private val getMethod: Method?,
    private val openMethod: Method?,
    private val warnIfOpenMethod: Method?
) {

    fun open(closer: String): Any? {
        var result: Any? = null
        // Only getMethod is checked, because create() sets or nulls all three methods together.
        if (getMethod != null) {
            try {
                result = getMethod.invoke(null)
                openMethod!!.invoke(result, closer)
            } catch (e: Exception) {
                // If get or open throws, any guard already obtained is dropped and null is
                // returned.
                return null
            }
        }
        return result
    }

    fun warnIfOpen(guard: Any?): Boolean {
        if (guard != null) {
            try {
                warnIfOpenMethod!!.invoke(guard)
                // True means the call completed, not that the guard was still open.
                return true
            } catch (e: Exception) {
                return false
            }

        }
        return false
    }

    companion object CloseGuardFactory {
        fun create(): CloseGuard {
            var getMethod: Method?
            var openMethod: Method?
            var warnIfOpenMethod: Method?

            try {
                val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
                getMethod = closeGuardClass.getMethod("get")
                openMethod = closeGuardClass.getMethod("open", String::class.java)
                warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
            } catch (e: Exception) {
                getMethod = null
                openMethod = null
                warnIfOpenMethod = null
            }

            return CloseGuard(getMethod, openMethod, warnIfOpenMethod)
        }
    }
}
