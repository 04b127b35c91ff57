/*
 * Pairs a name with a mutable selected flag that starts false.
 */
package com.dorrilor.homefurnishing.bean

/**
 * 常用材料
 */
class MaterialBean {
    var selected: Boolean = false
    var name: String = ""
}
