/*
 * Answers RongIM user-info lookups for one user: the wrapped UserInfo when the id matches,
 * otherwise null.
 */
package com.dorrilor.homefurnishing.activity

import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo

class CommodityUserInfoProvider constructor(private val info: UserInfo) : RongIM.UserInfoProvider {
    override fun getUserInfo(userId: String?): UserInfo? {
        return if (userId == info.userId) info else null
    }
}
