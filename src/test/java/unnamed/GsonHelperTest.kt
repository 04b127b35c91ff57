/*
 * Checks that the shared Gson reads an empty string, or the text null, as 0 in number fields,
 * while a string field keeps its text.
 */
package unnamed

import com.dorrilor.homefurnishing.bean.MineNumBean
import org.junit.Assert.assertEquals
import org.junit.Test

class GsonHelperTest {
    @Test
    fun emptyAndNullNumbersBecomeZero() {
        val json = """{"status":"","message":"ok","data":{"sc":"1","qg":"2","ll":"3","pt":"null"}}"""
        val bean = GsonHelper.instance.gson.fromJson(json, MineNumBean::class.java)
        assertEquals(0, bean.status)
        assertEquals(0, bean.data!!.pt)
        assertEquals("2", bean.data!!.qg)
    }
}
