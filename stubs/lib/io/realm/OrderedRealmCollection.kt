// Stand-in for Realm (io.realm.OrderedRealmCollection): an ordered collection of stored objects.
package io.realm

interface OrderedRealmCollection<E> : MutableList<E>
