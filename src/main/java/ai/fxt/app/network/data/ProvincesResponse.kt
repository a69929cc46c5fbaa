/*
 * Wraps a list of provinces, which stays null until set.
 */
package ai.fxt.app.network.data

import ai.fxt.app.data.Province

class ProvincesResponse {
    var provinces: List<Province>? = null
}
