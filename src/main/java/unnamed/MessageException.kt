/*
 * Runtime exception that carries only a message string.
 */
package unnamed

class MessageException(message: String) : RuntimeException(message)
