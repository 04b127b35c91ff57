package unnamed

import java.net.Proxy
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * 请求行构建器
 *
 *  <p>
 *  @description: 请求行构建器  http/1.1支持两种请求行，分别是origin-form和absolute-form
 *  origin-form格式为: path+?+query
 *  absolute-form格式为: 完整的url
 *  </p>
 *
 */
object RequestLineBuilder {
    /**
     * 创建请求行
     * @param request 请求信息
     * @param proxyType 代理类型
     * @return 返回格式化后的请求行
     */
    fun buildRequestLine(request: Request, proxyType: Proxy.Type): String {
        val sb = StringBuilder()
        sb.append(request.method)
        sb.append(' ')
        if (isProxyForm(request, proxyType)) {
            sb.append(request.url)
        } else {
            sb.append(urlWithQuery(request.url))
        }
        // For example, "GET /a?x=1 HTTP/1.1".
        sb.append(" HTTP/1.1")
        return sb.toString()
    }

    /**
     * 判定是否为代理形式
     *  如果 协议类型不为https ，并且代理类型为http代理 则返回true，使用absolute-form
     */
    fun isProxyForm(request: Request, proxyType: Proxy.Type): Boolean {
        // Only plain HTTP through an HTTP proxy uses absolute-form; HTTPS, direct and SOCKS
        // connections send origin-form.
        return !request.isHttps && proxyType == Proxy.Type.HTTP
    }

    /**
     * 根据 HttpUrl 构建 origin-form 形式的路径
     */
    fun urlWithQuery(url: HttpUrl): String {
        val sb = StringBuilder()
        sb.append(url.encodedPath)
        val query = url.encodedQuery
        // A null query adds no '?'; path "/a" with query "x=1" gives "/a?x=1".
        if (query != null) {
            sb.append('?').append(query)
        }
        return sb.toString()
    }
}
