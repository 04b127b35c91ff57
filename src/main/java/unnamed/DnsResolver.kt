package unnamed

import java.net.InetAddress
import java.net.UnknownHostException

interface DnsResolver {
    /**
     * Resolves `hostname` to its IP addresses.
     *
     * @throws UnknownHostException if the system is unable to resolve the name to any IP address.
     */
    @Throws(UnknownHostException::class)
    fun lookup(hostname: String): List<@JvmSuppressWildcards InetAddress>

    companion object {
        @JvmField
        val INSTANCE = createInstance()

        private fun createInstance(): DnsResolver {
            val systemDnsResolver = SystemDnsResolver()

            return systemDnsResolver
        }

        /**
         * Resolves host names with the system DNS implementation.
         */
        class SystemDnsResolver : DnsResolver {
            override fun lookup(hostname: String): List<InetAddress> {
                try {
                    val addresses = InetAddress.getAllByName(hostname)
                    return addresses.toList()
                } catch (e: NullPointerException) {
                    throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                        initCause(e)
                    }
                }
            }
        }
    }
}
