/*
 * The id and name of one company, as returned by the type-ahead lookup.
 */
package ai.fxt.app.network.data

data class CompanyInfo (var id: String? = null,
                        var name: String? = null)
