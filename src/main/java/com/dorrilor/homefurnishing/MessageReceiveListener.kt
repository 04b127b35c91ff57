/*
 * Handles received RongIM messages by returning false from onReceived, doing nothing else.
 */
package com.dorrilor.homefurnishing

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

class MessageReceiveListener: RongIMClient.OnReceiveMessageWrapperListener(){
    override fun onReceived(message: Message?, left: Int, hasPackage: Boolean, offline: Boolean): Boolean {
        return false
    }
}
