package moboserver.api

import com.google.gson.JsonParser
import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

/**
 * core/account CDAccountApiService's sign-in calls: binding a Google or Facebook account, login
 * with account (or email) and password, creating a password, binding an email with an auth code,
 * the reset mail. Passwords come RSA-encrypted with the public key that the native key library's
 * stand-in hands the app; this server decrypts them with its private key
 * (standin-rsa-private.pk8.b64). Google and Facebook tokens are the sign-in stand-ins' own
 * ("standin-google:" / "standin-facebook:" + the user id). Auth codes and reset mails are not
 * sent: the server prints them ("MoboServer mail to ...") and keeps the codes in state.authCodes.
 */
object Login : Area {
    private val random = SecureRandom()

    override fun register(router: Router) {
        // The bound account becomes the device's user; an unbound id is bound to the caller's one.
        router.post("account/app/binding/google") { call ->
            bind(call, "standin-google:") { it.googleId }.also { it.googleId = call.requireString("userId") }.let { session(call, it) }
        }
        router.post("account/app/binding/facebook") { call ->
            bind(call, "standin-facebook:") { it.facebookId }.also { it.facebookId = call.requireString("userId") }.let { session(call, it) }
        }
        // userName: the account (its id) or its bound email.
        router.post("account/app/account/login") { call ->
            val userName = call.requireString("userName")
            val password = decrypt(call.requireString("passwordEncode"))
            val account = call.state.allAccounts.firstOrNull { it.email.equals(userName, true) || it.id.toString() == userName }
            if (account?.password == null || account.password != password) throw ApiError(Codes.BAD_PARAMS, "Incorrect account or password")
            // The device (clientinfo's androidid) now logs in to this account, and refreshes with its token.
            deviceId(call)?.let { call.state.useOnDevice(it, account) }
            session(call, account)
        }
        router.post("account/app/account/password/create", auth = true) { call ->
            val account = call.account
            account.password = decrypt(call.requireString("passwordEncode"))
            account.hasPwd = true
            ok(true)
        }
        router.post("account/app/account/email/verify", auth = true) { call ->
            freeEmail(call)
            ok(true)
        }
        router.post("account/app/account/email/getAuthCode", auth = true) { call ->
            val email = freeEmail(call)
            val code = (100000 + random.nextInt(900000)).toString()
            call.state.authCodes[email.lowercase()] = code
            println("MoboServer mail to $email: your verification code is $code")
            ok(true)
        }
        router.post("account/app/account/email/bind", auth = true) { call ->
            val email = freeEmail(call)
            if (call.state.authCodes[email.lowercase()] != call.requireString("authCode")) {
                throw ApiError(Codes.BAD_PARAMS, "Incorrect verification code")
            }
            call.state.authCodes.remove(email.lowercase())
            call.account.email = email
            ok(true)
        }
        router.post("account/app/account/email/sendResetEmail") { call ->
            val email = call.requireString("bindEmail")
            if (call.state.allAccounts.none { it.email.equals(email, true) }) throw ApiError(Codes.BAD_PARAMS, "This email is not bound to an account")
            println("MoboServer mail to $email: a link to reset your password")
            ok(true)
        }
    }

    /** The account bound to the token's user id, else the caller's (its token, else its device's). */
    private fun bind(call: Call, tokenPrefix: String, boundId: (Account) -> String?): Account {
        val userId = call.requireString("userId")
        if (call.requireString("token") != tokenPrefix + userId) throw ApiError(Codes.BAD_PARAMS, "Sign-in failed, please try again")
        val deviceId = call.requireString("deviceId")
        val account = call.state.allAccounts.firstOrNull { boundId(it) == userId }
            ?: call.accountOrNull ?: call.state.deviceAccount(deviceId)
        call.state.useOnDevice(deviceId, account)
        return account
    }

    private fun deviceId(call: Call): String? = call.header("clientinfo")?.let {
        runCatching { JsonParser.parseString(it).asJsonObject.get("androidid")?.asString }.getOrNull()
    }?.takeIf { it.isNotBlank() }

    private fun session(call: Call, account: Account) = ok(AccountApi.userInfo(call, account, call.state.issueToken(account)))

    /** bindEmail, when it looks like an address and no other account holds it. */
    private fun freeEmail(call: Call): String {
        val email = call.requireString("bindEmail").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(Codes.BAD_PARAMS, "Please enter a valid email")
        if (call.state.allAccounts.any { it !== call.account && it.email.equals(email, true) }) {
            throw ApiError(Codes.BAD_PARAMS, "This email is already bound to another account")
        }
        return email
    }

    private val privateKey by lazy {
        val b64 = Login::class.java.getResourceAsStream("/moboserver/standin-rsa-private.pk8.b64")!!.reader().readText()
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(b64.trim())))
    }

    private fun decrypt(passwordEncode: String): String = try {
        Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, privateKey)
            doFinal(Base64.getMimeDecoder().decode(passwordEncode)).toString(Charsets.UTF_8)
        }
    } catch (e: Exception) {
        throw ApiError(Codes.BAD_PARAMS, "the password is not readable")
    }
}
