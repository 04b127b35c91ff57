package unnamed

import android.content.Context

/**
 * The app's settings and login state, kept in SharedPreferences.
 */
class PreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences("homefurnishing", Context.MODE_PRIVATE)

    /**
     * The stored value as it was put, or the default when the key is not set.
     */
    operator fun get(key: String, default: Any): Any = prefs.all[key] ?: default

    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun clear() = prefs.edit().clear().apply()
}
