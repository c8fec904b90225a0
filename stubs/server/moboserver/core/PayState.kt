package moboserver.core

/** One order at the pay server: what it sells, to whom, and once paid, the store's purchase. */
class PayOrder(val orderId: String, val accountId: Long, val goods: Catalogue.Goods, val payType: Int, val customData: String, val createTime: Long) {
    var purchaseToken: String? = null
    var thirdOrderId = ""

    /** The app's report of the paid order (pay/app/pay/reportPayOrderInfo) arrived. */
    var infoReported = false

    val paid: Boolean get() = purchaseToken != null
}

/** One unlocked episode: what it cost from each purse (0 for a bulk purchase or a free unlock). */
class Unlock(val seriesId: Long, val episId: Long, val episNum: Int, val coins: Long, val bonus: Long, val purchaseType: Int, val createTime: Long)

/**
 * The wallets' side of the server: orders of the pay server, unlocked episodes and the operation
 * counters, per account. An episode is paid from the bonus first, then from the coins; coins and
 * bonus only ever grow through a paid order or a reward, never through the client's word.
 */
class PayState(private val state: State) {
    val orders = LinkedHashMap<String, PayOrder>()
    private val unlocks = HashMap<Long, ArrayList<Unlock>>()
    private var nextOrder = 1L

    /** "positionId/eventType" and "strategyId/activityZoneId/goodsOptionId" → count. */
    val positionCounts = HashMap<String, Int>()
    val gearCounts = HashMap<String, Int>()

    fun newOrder(account: Account, goods: Catalogue.Goods, payType: Int, customData: String): PayOrder {
        val id = "CD%d%06d".format(state.now(), nextOrder++)
        return PayOrder(id, account.id, goods, payType, customData, state.now()).also { orders[id] = it }
    }

    /** The account's unlock records, oldest first. */
    fun unlocked(account: Account): List<Unlock> = unlocks[account.id] ?: emptyList()

    /** Free episodes, unlocked ones (Account.unlockedEpisodes), and all while a VIP or a limited card lasts. */
    fun canWatch(account: Account, episode: Catalogue.Episode): Boolean =
        episode.isFree || episode.episId in account.unlockedEpisodes ||
            account.vipExpireTs > state.now() || account.limitedCardExpireTs > state.now()

    fun balance(account: Account): Long = account.coins + account.bonus

    /**
     * Pays the episode from the account's wallet (bonus first) and records the unlock; false, and
     * nothing spent, when the wallet is short. An episode already unlocked costs nothing again.
     */
    fun unlockWithWallet(account: Account, episode: Catalogue.Episode): Boolean {
        if (canWatch(account, episode)) return true
        if (balance(account) < episode.price) return false
        val fromBonus = minOf(account.bonus, episode.price)
        val fromCoins = episode.price - fromBonus
        if (fromBonus > 0) state.changeBonus(account, -fromBonus, "Unlock ${episode.series.name} EP ${episode.num}")
        account.coins -= fromCoins
        record(account, episode, fromCoins, fromBonus, PURCHASE_SINGLE)
        return true
    }

    /** Unlocks without charge, for a paid bulk purchase (or a reward). */
    fun unlockFree(account: Account, episode: Catalogue.Episode, purchaseType: Int) {
        if (episode.episId !in account.unlockedEpisodes) record(account, episode, 0, 0, purchaseType)
    }

    /** Gives the account what a paid order sold. */
    fun deliver(account: Account, order: PayOrder) {
        val goods = order.goods
        when (goods.kind) {
            "coins" -> {
                account.coins += goods.coins
                if (goods.bonus > 0) state.changeBonus(account, goods.bonus, "Recharge bonus")
            }
            "vip" -> account.vipExpireTs = maxOf(account.vipExpireTs, state.now()) + goods.days * 86_400L
            "bulk" -> {
                // customData names the series and the first episode: "seriesId=..;startEpisNum=.."
                val data = order.customData.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
                val series = data["seriesId"]?.toLongOrNull()?.let { state.catalogue.series(it) } ?: return
                val start = data["startEpisNum"]?.toIntOrNull() ?: return
                series.episodeList.filter { it.num >= start && it.num < start + goods.episodes }
                    .forEach { unlockFree(account, it, PURCHASE_BULK) }
            }
        }
        account.isCharge = true
    }

    private fun record(account: Account, episode: Catalogue.Episode, coins: Long, bonus: Long, purchaseType: Int) {
        account.unlockedEpisodes += episode.episId
        unlocks.getOrPut(account.id) { ArrayList() } +=
            Unlock(episode.series.seriesId, episode.episId, episode.num, coins, bonus, purchaseType, state.now())
    }

    companion object {
        const val PURCHASE_SINGLE = 0
        const val PURCHASE_BULK = 1
    }
}
