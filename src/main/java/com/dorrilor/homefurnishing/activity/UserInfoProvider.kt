/*
 * Answers user lookups for one fixed user, returning its info for a matching id and null
 * otherwise.
 */
package com.dorrilor.homefurnishing.activity

import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo

class UserInfoProvider(private val info: UserInfo) : RongIM.UserInfoProvider {

    override fun getUserInfo(s: String): UserInfo? {
        return if (s == info.userId) info else null
    }
}
