/*
 * Knowledge card record; every field is nullable and defaults to null, so a no-argument
 * constructor also exists.
 */
package ai.fxt.app.data

data class KnowledgeCard(
    var id: String?=null,
    var title: String?=null,
    var content: String?=null,
    var solution: String? = null,
    var score: Int? = null,
    var tags: String? = null,
    var pushDate: String? = null,
    var pictureUrl: String? = null)
