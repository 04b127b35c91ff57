package unnamed

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt

/**
 * A socket adapter for Conscrypt SSL sockets.
 */
class ConscryptSocketAdapter : SocketAdapter {
    override fun isSupported(): Boolean = Platform.isAndroid

    override fun isConscrypt(sslSocket: SSLSocket): Boolean = Conscrypt.isConscrypt(sslSocket)

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Sockets from any other provider report no negotiated protocol, so callers get null
        // rather than an error.
        return if (isConscrypt(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else {
            null
        }
    }

    override fun configureProtocols(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // Sockets from another provider are left unchanged, because only Conscrypt's own API is
        // used to set protocols.
        if (isConscrypt(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(sslSocket, ProtocolConverter.toProtocolStrings(protocols).toTypedArray())
        }
    }

    companion object {
        fun buildIfSupported(): SocketAdapter? =
            if (Platform.isAndroid) ConscryptSocketAdapter() else null
    }
}
