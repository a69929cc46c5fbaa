// Stand-in for Realm (io.realm.RealmQuery): filters and sorts the stored objects of one class, reading fields by name.
package io.realm

class RealmQuery<E> internal constructor(private val clazz: Class<E>) {

    private val conditions = ArrayList<Pair<String, Any?>>()
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply { conditions.add(fieldName to value) }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply {
        sortField = fieldName
        this.sortOrder = sortOrder
    }

    fun findAll(): RealmResults<E> = RealmResults(this)

    internal fun run(): List<E> {
        val found = Realm.snapshot(clazz).filter { o -> conditions.all { (field, value) -> readValue(o, field) == value } }
        val field = sortField ?: return found
        // Nulls first in ascending order; equal values keep their insertion order.
        val comparator = Comparator<E> { a, b -> compareValues(readValue(a, field) as Comparable<Any>?, readValue(b, field) as Comparable<Any>?) }
        return found.sortedWith(if (sortOrder == Sort.ASCENDING) comparator else comparator.reversed())
    }

    private fun readValue(o: Any?, name: String): Any? {
        if (o == null) return null
        var c: Class<*>? = o.javaClass
        while (c != null && c != Any::class.java) {
            try {
                val f = c.getDeclaredField(name)
                f.isAccessible = true
                return f.get(o)
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        // A name with neither field nor getter throws NoSuchMethodException only when results are
        // read and objects exist, unlike Realm, which rejects it in equalTo or sort.
        return o.javaClass.getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1)).invoke(o)
    }
}
