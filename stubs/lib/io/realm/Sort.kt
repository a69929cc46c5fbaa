// Stand-in for Realm (io.realm.Sort): sort order of a query.
package io.realm

enum class Sort { ASCENDING, DESCENDING }
