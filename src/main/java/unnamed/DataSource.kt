/*
 * Declares one source whose getData yields an OkHttp Protocol value.
 */
package unnamed

import okhttp3.Protocol

interface DataSource {
    fun getData(): Protocol
}
