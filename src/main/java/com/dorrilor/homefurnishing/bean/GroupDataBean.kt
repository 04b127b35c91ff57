/*
 * Holds a nullable list of groups, each with an Int id and nullable string data.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class GroupDataBean : BaseBean() {
    var data: ArrayList<GroupBean>? = null

    class GroupBean {
        var data: ArrayList<String>? = null
        var id: Int = 0
    }
}
