package moboserver.api

import moboserver.Area
import moboserver.core.Router
import moboserver.core.ok

/** repository/service PayApiService. */
object PayApi : Area {
    override fun register(router: Router) {
        // OpenScreenApiEntity: the splash advert; no data when the catalogue has none.
        router.post("pay/app/activity/getOpenScreen", auth = true) { call ->
            val screen = call.catalogue.openScreen ?: return@post ok(null)
            val operation = linkedMapOf(
                "strategyId" to screen.strategyId,
                "activityId" to screen.activityId,
                "positionId" to screen.positionId,
                "activityType" to screen.activityType,
                "exposeType" to screen.exposeType,
                "groupId" to screen.groupId,
                "activityLink" to screen.activityLink,
            )
            val item = linkedMapOf<String, Any>("imgSrc" to call.url("img/${screen.image}.png"), "href" to screen.href, "duration" to screen.duration) + operation
            ok(linkedMapOf<String, Any>("expireTime" to screen.expireTime, "paySource" to screen.paySource, "activityResource" to mapOf("activityItem" to item)) + operation)
        }
    }
}
