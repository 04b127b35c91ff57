/*
 * Reply whose only payload is a single string, empty by default.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：单个数据
 */
class SingleDataBean : BaseBean() {
    var data = ""
}
