/*
 * Province record grouping City entries; equality compares id, name and the whole city list.
 */
package ai.fxt.app.data

data class Province(
        // 省/直辖市/自治区ID，必须
        var id: Int = 0,
        // 省/直辖市/自治区名，必须
        var name: String? = null,
        // 省/直辖市对应的城市列表，必须，但如果是港澳台时可能为null
        var cities: List<City>? = null)
