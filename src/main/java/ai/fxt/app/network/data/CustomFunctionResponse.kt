/*
 * Wraps an optional list of actions, null when none arrive.
 */
package ai.fxt.app.network.data

import ai.fxt.app.data.ItemAction

data class CustomFunctionResponse(
    var actions: List<ItemAction>?= null
)
