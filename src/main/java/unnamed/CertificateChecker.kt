package unnamed

import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

abstract class CertificateChecker {

  /**
   * Returns the chain for hostname, or throws SSLPeerUnverifiedException when it cannot be
   * verified.
   */
  @Throws(SSLPeerUnverifiedException::class)
  abstract fun check(chain: List<Certificate>, hostname: String): List<Certificate>

  companion object {

    // The concrete checker comes from ProtocolConverter.get(), built around this trust manager.
    fun create(trustManager: X509TrustManager): CertificateChecker =
      ProtocolConverter.get().buildCertificateChecker(trustManager)
  }
}
