/*
 * Standalone holder that does not extend BaseBean, with id, logo and detail strings and a mutable
 * selected flag that defaults to false.
 */
package com.dorrilor.homefurnishing.bean

class ProductStyleBean {

    var id = ""
    var logo = ""
    var detail = ""
    var selected = false
}
