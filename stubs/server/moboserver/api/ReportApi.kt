package moboserver.api

import moboserver.Area
import moboserver.core.Router
import moboserver.core.ok

/** report/base ReportApiService. */
object ReportApi : Area {
    override fun register(router: Router) {
        // The advertising id may be absent (the user opted out); then the stored one is dropped.
        router.post("account/app/account/uploadIdfa", auth = true) { call ->
            call.account.idfa = call.string("idfa")?.takeIf { it.isNotBlank() }
            ok()
        }
    }
}
