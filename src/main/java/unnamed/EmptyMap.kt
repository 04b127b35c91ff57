package unnamed

import java.io.Serializable

object EmptyMap : Map<Any?, Nothing>, Serializable {

    private const val serialVersionUID: Long = 8246714829545688274

    override val entries: Set<Map.Entry<Any?, Nothing>>
        get() = EmptySetHolder.EMPTY
    override val keys: Set<Any?>
        get() = EmptySetHolder.EMPTY
    override val values: Collection<Nothing>
        get() = EmptyListHolder.EMPTY
    override val size: Int
        get() = 0

    override fun isEmpty(): Boolean = true
    override fun containsValue(value: Nothing): Boolean = false
    override fun containsKey(key: Any?): Boolean = false
    override fun get(key: Any?): Nothing? = null

    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

    private fun readResolve(): Any = EmptyMap
}
