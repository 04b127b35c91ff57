/*
 * BaseBean response whose nullable data is a plain list of strings, null until assigned.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class QueryMaterialBean : BaseBean() {
    var data: ArrayList<String>? = null
}
