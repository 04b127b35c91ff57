/*
 * Defines how cookies are loaded for a request URL and saved from a response. NO_COOKIES is a
 * shared store that keeps nothing and always returns an empty list.
 */
package unnamed

import okhttp3.Cookie
import okhttp3.HttpUrl

interface CookieStore {
    /** 根据请求的url,返回Cookies集合. */
    fun loadForRequest(url: HttpUrl): List<Cookie>

    /** 获取服务端返回的Cookies */
    fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>)

    companion object CookieJarCompanion {
        @JvmField
        val NO_COOKIES: CookieStore = NoOpCookieJar()

        private class NoOpCookieJar : CookieStore {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>)=Unit
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return emptyList()
            }
        }
    }
}
