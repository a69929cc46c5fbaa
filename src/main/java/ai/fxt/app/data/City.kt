/*
 * City record; the generated equals, hashCode and copy cover only id, alphabet and alias, not name
 * or provinceId.
 */
package ai.fxt.app.data

data class City(
        // 城市ID,必须
        var id: Int = 0,
        // 城市字母，必须
        var alphabet: String = "",
        // 城市别名，可能为空串
        var alias: String = "") {
    // 城市名称，必须
    var name: String? = null
    // 城市对应省ID，必须
    var provinceId: Int = 0
}
