package moboserver.api

import moboserver.Area
import moboserver.core.Router
import moboserver.core.ok

/** repository/service PushApiService: the device's push token, its badge count and the pushes that opened the app. */
object PushApi : Area {
    override fun register(router: Router) {
        router.post("account/app/device/uploadDeviceToken", auth = true) { call ->
            call.account.deviceToken = call.requireString("deviceToken")
            ok()
        }
        router.post("message/app/badge/clear", auth = true) { call ->
            call.account.badge = 0
            ok()
        }
        router.post("account/message/app/push/awakeByPush", auth = true) { call ->
            call.account.pushAwakenings += call.requireString("messageId")
            ok()
        }
    }
}
