/*
 * Gives RongIM one fixed user's info: it returns that info only for a matching id, and null for
 * any other id or when no info was stored.
 */
package com.dorrilor.homefurnishing.activity

import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo

class StaticUserInfoProvider constructor(userInfo: UserInfo?) : RongIM.UserInfoProvider {
    private val userInfo: UserInfo?
    override fun getUserInfo(userId: String?): UserInfo? {
        return if (userId == userInfo?.userId) userInfo else null
    }

    init {
        this.userInfo = userInfo
    }
}
