package moboserver.api

import com.google.gson.JsonObject
import moboserver.Area
import moboserver.core.ApiError
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok

/** core/serverconfig ServerConfigApiService: the client config and the background config. */
object ConfigApi : Area {
    const val BACKGROUND_CONFIG = 1

    override fun register(router: Router) {
        // ServerConfigApiEntity; the watermark's picture names become URLs of this server.
        router.get("account/app/nacos/client/config") { call ->
            val config = call.catalogue.config.nacos.deepCopy()
            val images = config.getAsJsonObject("videoWatermark")?.getAsJsonObject("image") ?: JsonObject()
            images.keySet().toList().forEach { key -> images.addProperty(key, call.url("img/${images[key].asString}.png")) }
            ok(config)
        }
        // ServerBackgroundConfigApiEntity, the only config type the app asks for.
        router.post("account/app/config/getConfig") { call ->
            val type = call.requireInt("configType")
            if (type != BACKGROUND_CONFIG) throw ApiError(Codes.BAD_PARAMS, "unknown configType $type")
            ok(call.catalogue.config.background)
        }
    }
}
