package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.Call
import moboserver.core.Router
import moboserver.core.State
import moboserver.core.Token
import moboserver.core.ok

/** core/account CDAccountApiService: device accounts, tokens, the wallet. */
object AccountApi : Area {
    override fun register(router: Router) {
        // A device's account: made on its first call, then the same one; each call starts a session.
        router.post("account/app/account/getByDeviceId") { call ->
            val account = call.state.deviceAccount(call.requireString("deviceId"))
            ok(userInfo(call, account, call.state.issueToken(account)))
        }
        // No token in the answer: the app keeps the one it holds.
        router.post("account/app/account/getInfo", auth = true) { call ->
            ok(userInfo(call, call.account, null))
        }
        // The refresh token doesn't expire and stays the same; only the access token is new.
        router.post("account/app/account/refreshTokenForNew") { call ->
            val token = call.state.refresh(call.requireString("deviceId"), call.requireString("refreshToken"))
            ok(mapOf("token" to token.value, "expireToken" to token.expireTs))
        }
        router.post("account/app/wallet/getById", auth = true) { call ->
            ok(wallet(call.state, call.account))
        }
    }

    /** UserInfoEntity; the token fields only where a session starts. */
    fun userInfo(call: Call, account: Account, token: Token?): Map<String, Any?> = linkedMapOf(
        "id" to account.id,
        "account" to account.id.toString(),
        "nickName" to account.nickName,
        "avatar" to (account.avatarUrl ?: call.url("img/${account.avatarImage}.png")),
        "isCharge" to account.isCharge,
        "hasPwd" to account.hasPwd,
        "isOfficial" to false,
        "signNotify" to account.signNotify,
        "vipInfo" to vipInfo(call.state, account),
        "token" to (token?.value ?: ""),
        "expireToken" to (token?.expireTs ?: 0L),
        "refreshToken" to (if (token != null) account.refreshToken else ""),
        "isSignIn" to (account.signedInDay == call.state.today()),
    )

    /** UserVIPEntity */
    fun vipInfo(state: State, account: Account): Map<String, Any> {
        val vip = account.vipExpireTs > state.now()
        return mapOf("isVip" to vip, "status" to if (vip) 1 else 0, "expireTime" to account.vipExpireTs)
    }

    /** WalletApiEntity */
    fun wallet(state: State, account: Account): Map<String, Any?> = linkedMapOf(
        "coin" to account.coins,
        "bonus" to account.bonus,
        "coinStr" to account.coins.toString(),
        "bonusStr" to account.bonus.toString(),
        "vipInfo" to vipInfo(state, account),
        "signInCards" to emptyList<Any>(),
    )
}
