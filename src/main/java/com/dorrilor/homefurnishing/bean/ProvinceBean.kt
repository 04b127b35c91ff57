package com.dorrilor.homefurnishing.bean

/**
 * A province of assets/province.json, for the address pickers.
 */
class ProvinceBean {
    var name: String = ""
    var cityList: List<CityBean> = ArrayList()

    val pickerViewText: String
        get() = name

    /**
     * The pickers show each entry by its text.
     */
    override fun toString() = name

    class CityBean {
        var name: String = ""
        var area: List<String> = ArrayList()
    }
}
