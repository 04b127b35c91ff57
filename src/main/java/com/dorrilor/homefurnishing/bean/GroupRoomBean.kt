/*
 * Holds one nullable room model, and both classes implement Serializable, so the nested data field
 * does not block serialization.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable
import java.util.ArrayList

class GroupRoomBean : BaseBean(), Serializable {
    var data: RoomBean? = null

    class RoomBean : Serializable {
        var avatars: ArrayList<String>? = null
        var price: Double = 0.0
        var roomCode: String = ""
        var topMsg: String = ""
    }
}
