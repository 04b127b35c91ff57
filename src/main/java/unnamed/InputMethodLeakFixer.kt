/*
 * Uses reflection to find a declared field named mLastSrvView on the InputMethodManager class and
 * set it to null on the context's instance.
 */
package unnamed

import android.content.Context
import android.view.inputmethod.InputMethodManager
import java.lang.reflect.Field

// Clears the InputMethodManager's cached view field via reflection.
object InputMethodLeakFixer {

    /**
     * Kept after the first successful lookup, so later calls skip the reflective search.
     */
    private var lastServedViewField: Field? = null

    private var enabled : Boolean = true

    /**
     * Does nothing once enabled is false. Any exception from the lookup or the write is printed
     * and swallowed. After a failed lookup the field stays null, so the next call tries again.
     */
    fun clearLastServedView(context: Context) {
        if(!enabled){
            return
        }
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        for (s in arrayOf("mLastSrvView")) {
            try {
                if (lastServedViewField == null) {
                    lastServedViewField = inputMethodManager.javaClass.getDeclaredField(s)
                }
                if(lastServedViewField==null){
                    enabled=false
                }
                if (lastServedViewField == null) {
                    continue
                }
                lastServedViewField!!.isAccessible = true
                lastServedViewField!!.set(inputMethodManager, null)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }
}
