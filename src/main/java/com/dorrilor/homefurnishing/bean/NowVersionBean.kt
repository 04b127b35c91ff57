/*
 * Response extending BaseBean whose nullable data carries a download address, a nullable list of
 * info strings and a version string, all empty or null until filled.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class NowVersionBean : BaseBean() {

    var data: NowVersionModel? = null

    class NowVersionModel {

        var downAddress = ""
        var info: ArrayList<String>? = null
        var varsion = ""
    }

}
