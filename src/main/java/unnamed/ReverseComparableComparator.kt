package unnamed

import java.util.Comparator

object ReverseComparableComparator : Comparator<Comparable<Any?>> {

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = a.compareTo(b)

    override fun reversed(): Comparator<Comparable<Any?>> = DescendingOrderComparator as Comparator<Comparable<Any?>>
}
