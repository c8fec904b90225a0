package moboserver.core

import java.security.SecureRandom

/** One device account and everything the server keeps about it. */
class Account(val id: Long, val deviceId: String, var nickName: String, var coins: Long, var bonus: Long) {
    var avatarImage = "avatar"
    var isCharge = false
    var hasPwd = false
    var signNotify = false
    var appNotify = true
    var vipExpireTs = 0L
    var signedInDay = -1L
    var langId: Int? = null
    var idfa: String? = null
    var deviceToken: String? = null
    var badge = 0
    // The push messages whose notification opened the app (account/message/app/push/awakeByPush)
    val pushAwakenings = ArrayList<String>()
    lateinit var refreshToken: String

    // The profile picture that account/app/account/uploadInfo set (a URL), and every change of the
    // bonus purse, oldest first (State.changeBonus, account/app/wallet/bonusRecord).
    var avatarUrl: String? = null
    val bonusRecords = ArrayList<BonusRecord>()

    // The player's records (api/VideoApi): episodes unlocked beyond the free ones, watch records
    // by episode (the latest last), liked episodes, followed series, the limited free card's end
    // (epoch seconds), and the watch-task reports and watch logs received.
    val unlockedEpisodes = HashSet<Long>()
    val episHistory = LinkedHashMap<Long, WatchRecord>()
    val likedEpisodes = HashSet<Long>()
    val followedSeries = LinkedHashSet<Long>()
    var limitedCardExpireTs = 0L
    val watchReports = ArrayList<WatchReport>()
    val watchLogs = ArrayList<WatchLog>()

    // The customer-service chat (api/ChatApi): the user's and the agents' messages, oldest first.
    val chat = ArrayList<ChatMessage>()

    // The ads' records (api/AdApi): rewarded ads watched towards each locked episode, the extra
    // rewards paid (by offer), and the ad event and revenue reports received.
    val adWatches = HashMap<Long, Int>()
    val extraRewards = HashSet<Long>()
    val adEvents = ArrayList<AdReport>()
    val adRevenues = ArrayList<AdReport>()

    // The operation positions whose offer the app reported shown (api/PayApi positionCount), by the
    // day last shown.
    val positionsShown = HashMap<String, Long>()

    // The bonus centre's records (api/BonusApi): the days signed in a row (signedInDay is the last),
    // and each task's rewards claimed on taskClaimsDay.
    var signInDays = 0
    var taskClaimsDay = -1L
    val taskClaims = HashMap<Long, Int>()

    // Sign-in (api/Login): the bound Google and Facebook user ids, the bound email, and the
    // password that account/app/account/password/create set (plain, after RSA decryption).
    var googleId: String? = null
    var facebookId: String? = null
    var email: String? = null
    var password: String? = null
}

/**
 * One chat message: from the user ([fromUser]) or to the user from an agent ([uid], [type]: 1 the
 * customer service); [delivered] once receiveChat handed it out. [ts] in epoch ms.
 */
class ChatMessage(val msgId: Long, val fromUser: Boolean, val type: Int, val uid: Long, val nick: String, val messageType: Int, val content: String, val picture: String, val bigPicture: String, val ts: Long) {
    var delivered = fromUser
}

/** message/app/push/adEvent and account/app/ad/adRevenueUpload (isFirst only there). */
class AdReport(val adUnitId: String, val position: Int, val adsPlatform: Int, val valueMicros: Double, val currencyCode: String, val revenuePrecision: String, val isFirst: Int?)

/** account/app/episHistory/save: where the account stopped in an episode (watchStamp in seconds). */
class WatchRecord(val seriesId: Long, val episId: Long, val episNum: Int, val isFree: Boolean, val watchOver: Boolean, val watchStamp: Int, val createTime: Long)

/** account/app/watchTask/watchReport, by watchTaskType (3: an episode watched past 80 %). */
class WatchReport(val watchTaskType: Int, val seriesId: Long?, val episId: Long?, val totalSeconds: Int?, val watchSeconds: Int?)

/** video/app/epis/watchLog: an episode started (ts in ms). */
class WatchLog(val seriesId: Long, val episId: Long, val episNum: Int, val ts: Long)

/** One change of the bonus purse: what it was for, the amount (negative when spent), when (epoch ms). */
class BonusRecord(val title: String, val amount: Long, val time: Long)

class Token(val value: String, val accountId: Long, val expireTs: Long)

/**
 * The server's memory: accounts by id and device, access tokens that expire after
 * [tokenTtlSeconds], refresh tokens that don't, and a clock (epoch seconds) that tests may move.
 * The router serializes every call on this object, so nothing here locks.
 */
class State(val catalogue: Catalogue) {
    private val random = SecureRandom()
    private val accounts = LinkedHashMap<Long, Account>()
    private val byDevice = HashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private var nextId = catalogue.newAccount.firstId

    /** Orders, unlocks and the operation counters (the wallets' side). */
    val pay = PayState(this)

    /** Likes of each episode over all accounts. */
    val episodeLikes = HashMap<Long, Int>()

    var tokenTtlSeconds = catalogue.tokenTtlSeconds
    var clockOffsetSeconds = 0L

    fun now(): Long = System.currentTimeMillis() / 1000 + clockOffsetSeconds

    fun today(): Long = Math.floorDiv(now(), 86_400L)

    fun account(id: Long): Account? = accounts[id]

    /** Every account, oldest first. */
    val allAccounts: Collection<Account> get() = accounts.values

    /** A login (api/Login) moves the device to the account it logged in to. */
    fun useOnDevice(deviceId: String, account: Account) {
        byDevice[deviceId] = account
    }

    /** email/getAuthCode (api/Login): the code last sent to each address. */
    val authCodes = HashMap<String, String>()

    /** The device's account, made on its first call with the catalogue's starting wallet. */
    fun deviceAccount(deviceId: String): Account = byDevice.getOrPut(deviceId) {
        val seed = catalogue.newAccount
        val id = nextId++
        Account(id, deviceId, "${seed.nicknamePrefix}$id", seed.coins, 0).also {
            it.refreshToken = newSecret()
            accounts[id] = it
            if (seed.bonus > 0) changeBonus(it, seed.bonus, "New user bonus")
        }
    }

    /** Adds [amount] (negative: spends) to the account's bonus and records it. */
    fun changeBonus(account: Account, amount: Long, title: String) {
        account.bonus += amount
        account.bonusRecords += BonusRecord(title, amount, now() * 1000)
    }

    /** Pictures uploaded by account/app/account/uploadPic, by name. */
    val uploads = HashMap<String, ByteArray>()

    /**
     * account/app/account/logOff: the account, its tokens and its device's tie to it are gone; the
     * device's next getByDeviceId makes a new account.
     */
    fun deleteAccount(account: Account) {
        accounts.remove(account.id)
        byDevice.values.removeAll { it === account }
        tokens.values.removeAll { it.accountId == account.id }
    }

    fun issueToken(account: Account): Token =
        Token(newSecret(), account.id, now() + tokenTtlSeconds).also { tokens[it.value] = it }

    /** The account that [token] stands for; an unknown token is a JWT error, an old one expired. */
    fun authenticate(token: String?): Account {
        val t = tokens[token ?: ""] ?: throw ApiError(Codes.JWT_ERROR, "invalid token")
        if (now() >= t.expireTs) throw ApiError(Codes.TOKEN_EXPIRES, "token expired")
        return accounts[t.accountId] ?: throw ApiError(Codes.JWT_ERROR, "account is gone")
    }

    fun refresh(deviceId: String, refreshToken: String): Token {
        val account = byDevice[deviceId]
        if (account == null || account.refreshToken != refreshToken) {
            throw ApiError(Codes.REFRESH_TOKEN_INVALID, "refresh token does not match the device")
        }
        return issueToken(account)
    }

    private fun newSecret(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
