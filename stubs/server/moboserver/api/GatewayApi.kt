package moboserver.api

import moboserver.Area
import moboserver.core.Router
import moboserver.core.ok

/**
 * The gateway (core/http VideoHttpCommonApiService.postForGateway, VideoHttpGatewayInfo). The tree
 * gives that call no URL; the app posts it to the API host itself (CDConfigs.baseUrl), so this
 * server answers it at its root, "POST /". It names itself as the centre, as the host the client
 * reached it by. (The app turns the
 * centre into "https://" + center, so over this plain-HTTP server the app is pointed at it by its
 * stored gateway host instead: see README.)
 */
object GatewayApi : Area {
    const val PATH = ""

    override fun register(router: Router) {
        router.post(PATH) { call ->
            call.requireString("deviceId")
            ok(mapOf("center" to call.baseUrl.removePrefix("http://").removeSuffix("/")))
        }
    }
}
