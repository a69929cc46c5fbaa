// Stand-in for Realm (io.realm.RealmList): a list field of a model class.
package io.realm

open class RealmList<E> : java.util.ArrayList<E>()
