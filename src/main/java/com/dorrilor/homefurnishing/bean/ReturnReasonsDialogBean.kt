/*
 * One return-reason option for a dialog; selected starts false.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：退货原因列表
 */
class ReturnReasonsDialogBean {
    var id = ""
    var value = ""
    var selected = false
}
