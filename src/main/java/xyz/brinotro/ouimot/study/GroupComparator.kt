/*
 * Orders strings by the integer each maps to in position; an unmapped string makes getValue throw.
 */
package xyz.brinotro.ouimot.study

internal class GroupComparator(private val position: HashMap<String, Int>) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        return compareValues(
            this.position.getValue(first),
            this.position.getValue(second)
        )
    }
}
