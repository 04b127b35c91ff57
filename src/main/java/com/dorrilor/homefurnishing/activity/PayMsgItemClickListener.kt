/*
 * Handles taps on payment rows in the partner detail list by doing nothing.
 */
package com.dorrilor.homefurnishing.activity

import com.dorrilor.homefurnishing.bean.PartnerDetailBean
import unnamed.PayMsgAdapter

class PayMsgItemClickListener : PayMsgAdapter.OnItemClickListener {
    override fun onItemClick(position: Int, model: PartnerDetailBean.PayMsgBean) {
    }
}
