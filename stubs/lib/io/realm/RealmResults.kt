// Stand-in for Realm (io.realm.RealmResults): the live result of a query; it re-runs the query whenever the store
// changed and tells its change listeners after each committed transaction.
package io.realm

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class RealmResults<E> internal constructor(private val query: RealmQuery<E>) : java.util.AbstractList<E>(), OrderedRealmCollection<E> {

    @JvmField
    internal val looper: Looper? = Looper.myLooper()
    private val listeners = CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>>()
    private var seenVersion = -1L
    private var rows: List<E> = emptyList()

    private fun current(): List<E> {
        synchronized(Realm.LOCK) {
            if (seenVersion != Realm.version()) {
                rows = query.run()
                seenVersion = Realm.version()
            }
            return rows
        }
    }

    override val size: Int
        get() = current().size

    override fun get(index: Int): E = current()[index]

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.add(listener)
        Realm.observe(this, true)
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.remove(listener)
        Realm.observe(this, listeners.isNotEmpty())
    }

    /** Called by Realm after a commit. */
    fun notifyListeners() {
        for (listener in listeners) listener.onChange(this)
    }
}
