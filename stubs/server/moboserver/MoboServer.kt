/*
 * MoboServer: a stand-in for the app's backend server, for tests and the start command. It is not
 * the real service: it answers the app's own Retrofit calls (the paths of the *ApiService files,
 * the VideoHttpResponse envelope, the entities' JSON names) on this machine only, from state kept
 * in memory and seeded from catalogue.json. It also serves the files its answers point at: media
 * placeholders (header X-Media-Duration-Ms), subtitles encoded as the app decodes them, PNG
 * pictures, language packs and pages.
 *
 * Layout: core/ holds the router, envelope and codes, tokens and state, the catalogue and the
 * x-sign check; api/ holds one file per API area, each an [Area] that registers its routes.
 * To add endpoints, add routes to the area's file, or add a file with a new Area and list it in
 * [MoboServer.AREAS].
 */
package moboserver

import com.sun.net.httpserver.HttpServer
import moboserver.api.AccountApi
import moboserver.api.AdApi
import moboserver.api.BonusApi
import moboserver.api.ChatApi
import moboserver.api.CommentApi
import moboserver.api.ConfigApi
import moboserver.api.DeepLinkApi
import moboserver.api.FilesApi
import moboserver.api.GatewayApi
import moboserver.api.LanguageApi
import moboserver.api.Login
import moboserver.api.PayApi
import moboserver.api.PushApi
import moboserver.api.ReportApi
import moboserver.api.SearchApi
import moboserver.api.ShelfApi
import moboserver.api.StoreApi
import moboserver.api.UserCenterApi
import moboserver.api.VideoApi
import moboserver.core.Catalogue
import moboserver.core.Router
import moboserver.core.State
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One API area: registers its routes on the router. */
interface Area {
    fun register(router: Router)
}

class MoboServer(catalogue: Catalogue = Catalogue.load()) {
    val state = State(catalogue)
    private val router = Router(state).also { r ->
        AREAS.forEach { it.register(r) }
        r.signSalt = SIGN_SALT
    }
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The x-sign salt; null leaves x-sign unchecked. */
    var signSalt: String?
        get() = router.signSalt
        set(value) {
            router.signSalt = value
        }

    /** "METHOD path" of every call so far, oldest first. */
    val requests: List<String> get() = router.requests

    val port: Int get() = http?.address?.port ?: error("not started")

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        check(http == null) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "moboserver").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/", router)
            this.executor = pool
            start()
        }
        executor = pool
        return this.port
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    companion object {
        /** The signing salt that the native key library's stand-in (stubs/cdcommonns) hands the app. */
        const val SIGN_SALT = "7e763cfc648dde009ce8f96c"

        val AREAS: List<Area> = listOf(GatewayApi, AccountApi, ConfigApi, LanguageApi, PayApi, PushApi, ReportApi, DeepLinkApi, VideoApi, StoreApi, SearchApi, ShelfApi, UserCenterApi, ChatApi, AdApi, BonusApi, Login, CommentApi, FilesApi)

        /**
         * The start command's entry (README): system properties moboserver.port (default 8080),
         * moboserver.signSalt (another salt; empty turns the x-sign check off) and
         * moboserver.catalogue (another catalogue file).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val catalogue = System.getProperty("moboserver.catalogue")?.let { Catalogue.load(File(it)) } ?: Catalogue.load()
            val server = MoboServer(catalogue)
            System.getProperty("moboserver.signSalt")?.let { server.signSalt = it.ifEmpty { null } }
            server.start(System.getProperty("moboserver.port")?.toInt() ?: 8080)
            println("MoboServer listening on ${server.baseUrl} (x-sign ${if (server.signSalt == null) "unchecked" else "checked"})")
            Thread.currentThread().join()
        }
    }
}
