/*
 * Holds a list item's title, content, action and icon strings, all nullable.
 */
package ai.fxt.app.data

data class ItemAction(var title: String? = null,
                      var content: String? = null,
                      var action: String? = null,
                      var icon: String? = null)
