/*
 * Promotion record whose id, title, content and image URL are nullable and default to null.
 */
package ai.fxt.app.data

data class SalesPromotion (
    var id: String? = null,
    var title: String? = null,
    var content: String? = null,
    var imageUrl: String? = null)
