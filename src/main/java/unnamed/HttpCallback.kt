/*
 * Callback contract for an OkHttp call, with separate methods for failure and response.
 */
package unnamed

import java.io.IOException
import okhttp3.Call
import okhttp3.Response

interface HttpCallback {

    fun onFailure(call: Call, e: IOException)

    @Throws(IOException::class)
    fun onResponse(call: Call, response: Response)

}
