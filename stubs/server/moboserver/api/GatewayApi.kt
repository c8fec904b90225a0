package moboserver.api

import moboserver.Area
import moboserver.core.Router
import moboserver.core.ok

/**
 * The gateway (core/http VideoHttpCommonApiService.postForGateway, VideoHttpGatewayInfo). The tree
 * gives that call no URL; this server answers it at "gateway/app/center", relative to the base
 * URL. It names itself as the centre, as the host the client reached it by. (The app turns the
 * centre into "https://" + center, so over this plain-HTTP server the app is pointed at it by its
 * stored gateway host instead: see README.)
 */
object GatewayApi : Area {
    const val PATH = "gateway/app/center"

    override fun register(router: Router) {
        router.post(PATH) { call ->
            call.requireString("deviceId")
            ok(mapOf("center" to call.baseUrl.removePrefix("http://").removeSuffix("/")))
        }
    }
}
