package moboserver.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Json
import moboserver.core.Reply
import moboserver.core.Router
import moboserver.core.ok

/**
 * repository/service PayApiService (charge config, goods, the half-page, offers, order reports,
 * operation counters), the wallet's episode purchase and unlock records of UserApiService, and
 * the pay server that the pay module (CDPay) talks to: mpay/order/create and mpay/order/report.
 *
 * The pay server makes an order paid only when the store's purchase it is shown matches the order
 * (the order id the app passed to the store, the product, the PURCHASED state, a token no other
 * order used); then the account gets what the order sold. Nothing else adds coins.
 */
object PayApi : Area {
    /** The pay server's envelope (component httpbiz CDHttpRespData): StatusCode 10000 is success. */
    const val PAY_SERVER_SUCCESS = 10000

    /** The pay types the store (Google Play) serves; a web payment's order has pay type 0. */
    val STORE_PAY_TYPES = setOf(12, 14)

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

        // PayApiEntity: the recharge centre's coin packs and cards.
        router.post("pay/app/pay/getPayChargeConfig", auth = true) { call ->
            ok(balances(call.account) + mapOf(
                "PayInfoList" to paymentTypes(call),
                "Items" to goodsOf(call, "coins").mapIndexed { i, g -> coinItem(call, g, i == 0) },
                "VipItems" to goodsOf(call, "vip").mapIndexed { i, g -> cardItem(call, g, i == 0) },
                "PaySource" to "recharge_center",
            ))
        }
        // GoodsConfigApiEntity: the store products to look prices up for.
        router.post("pay/app/goods/getGoodsConfig", auth = true) { call ->
            ok(mapOf(
                "charge" to call.catalogue.goods.filter { it.kind != "vip" }.map { it.productId },
                "subscription" to goodsOf(call, "vip").map { it.productId },
            ))
        }
        // HalfPayApiEntity: the player's half-page recharge for a locked episode.
        router.post("pay/app/pay/getPayPageConfig", auth = true) { call ->
            val price = call.requireLong("episValue")
            call.requireLong("seriesId")
            ok(balances(call.account) + mapOf(
                "BalancePrompt" to "Price: $price coins",
                "EpisValue" to price.toString(),
                "PayItems" to listOf(
                    mapOf("Style" to 0, "Title" to "Coins", "Items" to goodsOf(call, "coins").mapIndexed { i, g -> coinItem(call, g, i == 0) }),
                    mapOf("Style" to 2, "Title" to "Membership", "VipItems" to goodsOf(call, "vip").mapIndexed { i, g -> cardItem(call, g, i == 0) }),
                ),
                "PayInfoList" to paymentTypes(call),
                "PaySource" to "play_half_page",
            ))
        }
        // PopActivityApiEntity: the main screen's pop-up offer, until the account was shown it today.
        router.post("pay/app/activity/getPopUpWin", auth = true) { call ->
            val offer = call.catalogue.pay.popUp ?: return@post ok(null)
            if (call.account.positionsShown[offer.positionId] == call.state.today()) return@post ok(null)
            val goods = offer.goodsIds.firstNotNullOfOrNull { call.catalogue.goods(it) } ?: return@post ok(null)
            val resource = mapOf(
                "item" to (if (goods.kind == "coins") coinItem(call, goods, true, offer.countdown) else null),
                "vipItem" to (if (goods.kind == "vip") cardItem(call, goods, true, offer.countdown) else null),
                "payInfoList" to paymentTypes(call),
            )
            ok(operation(offer) + mapOf("activityResource" to resource, "title" to offer.title, "paySource" to offer.paySource))
        }
        // ReturnRechargeApiEntity: the offer when leaving a locked episode (itemType 1: coins).
        router.post("pay/app/pay/getBackRecommend", auth = true) { call ->
            call.requireLong("seriesId")
            val offer = call.catalogue.pay.backRecommend ?: return@post ok(null)
            val goods = offer.goodsIds.firstNotNullOfOrNull { call.catalogue.goods(it) } ?: return@post ok(null)
            ok(operation(offer) + mapOf(
                "itemType" to if (goods.kind == "coins") 1 else 2,
                "title" to offer.title,
                "item" to (if (goods.kind == "coins") coinItem(call, goods, true, offer.countdown) else null),
                "vipItem" to (if (goods.kind == "vip") cardItem(call, goods, true, offer.countdown) else null),
                "countdown" to offer.countdown,
                "payInfoList" to paymentTypes(call),
                "paySource" to offer.paySource,
            ))
        }
        // BulkBuyApiEntity: packs of the next episodes, from the given one; none when all are open.
        router.post("pay/app/fixed/getBatchPurchas", auth = true) { call ->
            val series = call.catalogue.series(call.requireLong("seriesId")) ?: throw ApiError(Codes.NOT_FOUND, "no such series")
            val start = call.requireInt("episNum")
            val offer = call.catalogue.pay.bulkBuy ?: return@post ok(null)
            val items = offer.goodsIds.mapNotNull { call.catalogue.goods(it) }.mapNotNull { goods ->
                val range = series.episodeList.filter { it.num >= start && it.num < start + goods.episodes }
                val locked = range.count { !call.state.pay.canWatch(call.account, it) }
                if (locked == 0) null else mapOf(
                    "startEpisNum" to start,
                    "endEpisNum" to range.last().num,
                    "originalEpisCount" to range.size,
                    "nowEipsCount" to locked,
                    "id" to goods.goodsId,
                    "code" to 12,
                    "title" to "${goods.currency} ${goods.price}",
                    "formatTitle" to "{0}",
                    "itemId" to goods.productId,
                    "price" to goods.price.toDouble(),
                    "customData" to "seriesId=${series.seriesId};startEpisNum=$start",
                    "codeValue" to goods.currency,
                    "shopItemId" to goods.goodsId,
                    "goodsOptionId" to "goods-${goods.goodsId}",
                )
            }
            if (items.isEmpty()) return@post ok(null)
            val entity = operation(offer) + mapOf("itemType" to 1, "title" to offer.title, "countdown" to offer.countdown, "normalItems" to items, "paySource" to offer.paySource)
            ok(mapOf("backStepNormalItems" to entity))
        }
        // The app's report of a paid order, with the pay server's payInfo.
        router.post("pay/app/pay/reportPayOrderInfo", auth = true) { call ->
            val orderId = try {
                JsonParser.parseString(call.requireString("payInfo")).asJsonObject.get("orderId").asString
            } catch (e: Exception) {
                throw ApiError(Codes.BAD_PARAMS, "payInfo is not the pay server's")
            }
            val order = call.state.pay.orders[orderId]
            if (order == null || order.accountId != call.account.id || !order.paid) throw ApiError(Codes.BAD_PARAMS, "no paid order $orderId")
            order.infoReported = true
            ok(null)
        }
        // eventType 1: the position's offer was shown, 2: clicked.
        router.post("pay/app/activity/positionCount", auth = true) { call ->
            val key = "${call.requireString("positionId")}/${call.requireInt("eventType")}"
            call.state.pay.positionCounts.merge(key, 1, Int::plus)
            if (call.requireInt("eventType") == 1) call.account.positionsShown[call.requireString("positionId")] = call.state.today()
            ok(null)
        }
        router.post("pay/app/pay/gearCount", auth = true) { call ->
            val key = listOf("strategyId", "activityZoneId", "goodsOptionId").joinToString("/") { call.string(it) ?: "" }
            call.state.pay.gearCounts.merge(key, 1, Int::plus)
            ok(null)
        }

        // UserApiService: an episode bought with the wallet (bonus first, then coins); false when short.
        router.post("account/app/wallet/buyEpis", auth = true) { call ->
            val episode = call.catalogue.episode(call.requireLong("episId")) ?: throw ApiError(Codes.NOT_FOUND, "no such episode")
            ok(call.state.pay.unlockWithWallet(call.account, episode))
        }
        // UnlockRecordApiEntity, newest first.
        router.post("account/app/seriesUnlock/page", auth = true) { call ->
            val pageNo = (call.int("pageNo") ?: 1).coerceAtLeast(1)
            val pageSize = (call.int("pageSize") ?: 10).coerceAtLeast(1)
            val all = call.state.pay.unlocked(call.account).reversed()
            val rows = all.drop((pageNo - 1) * pageSize).take(pageSize).map { unlock ->
                val series = call.catalogue.series(unlock.seriesId)
                mapOf(
                    "coverUrl" to call.url("img/cover-${unlock.seriesId}.png"),
                    "episId" to unlock.episId,
                    "seriesId" to unlock.seriesId,
                    "seriesName" to (series?.name ?: ""),
                    "episNum" to unlock.episNum,
                    "createTime" to unlock.createTime * 1000,
                    "purchaseType" to unlock.purchaseType,
                )
            }
            ok(mapOf("rows" to rows, "total" to all.size))
        }

        // The pay server: a new order for a store product of the catalogue.
        router.post("mpay/order/create", signed = false) { call ->
            payServer(call) { account ->
                val itemId = call.requireString("itemId").substringBefore(':')
                val goods = call.catalogue.goods.firstOrNull { it.productId == itemId } ?: throw ApiError(Codes.NOT_FOUND, "no such product $itemId")
                val payType = call.int("payType") ?: 0
                val order = call.state.pay.newOrder(account, goods, payType, call.string("customData") ?: "")
                if (payType in STORE_PAY_TYPES) {
                    mapOf("parameter" to order.orderId, "jumpUrl" to "")
                } else {
                    // A web payment: its page, which takes no payment here
                    val page = call.catalogue.pay.paymentTypes.firstOrNull { it.page.isNotBlank() }?.page ?: "pay"
                    val url = call.url("page/$page.html?orderId=${order.orderId}")
                    mapOf("parameter" to Json.gson.toJson(mapOf("NormalUrl" to url)), "jumpUrl" to url)
                }
            }
        }
        // The pay server: the store's purchase of an order; a match makes it paid and delivers it.
        router.post("mpay/order/report", signed = false) { call ->
            payServer(call) { account ->
                val orderId = call.requireString("orderId")
                val order = call.state.pay.orders[orderId]
                if (order == null || order.accountId != account.id) throw ApiError(Codes.NOT_FOUND, "no such order $orderId")
                val purchase = try {
                    JsonParser.parseString(call.requireString("originalJson")).asJsonObject
                } catch (e: Exception) {
                    throw ApiError(Codes.BAD_PARAMS, "the purchase is not readable")
                }
                checkPurchase(call, order, purchase)
                val token = purchase.get("purchaseToken").asString
                if (!order.paid) {
                    order.purchaseToken = token
                    order.thirdOrderId = purchase.get("orderId")?.asString ?: ""
                    call.state.pay.deliver(account, order)
                }
                val payInfo = Json.gson.toJson(mapOf("orderId" to order.orderId, "productId" to order.goods.productId, "purchaseToken" to token))
                mapOf("orderId" to order.orderId, "thirdOrderId" to order.thirdOrderId, "payInfo" to payInfo)
            }
        }
    }

    /** The store's purchase must be of this order and product, bought, and not another order's. */
    private fun checkPurchase(call: Call, order: moboserver.core.PayOrder, purchase: JsonObject) {
        fun field(name: String) = purchase.get(name)?.takeUnless { it.isJsonNull }?.asString
        val products = purchase.getAsJsonArray("productIds")?.map { it.asString } ?: listOfNotNull(field("productId"))
        val token = field("purchaseToken")
        when {
            field("purchaseState") != "1" -> throw ApiError(Codes.BAD_PARAMS, "the purchase is not bought")
            order.orderId != field("obfuscatedProfileId") && order.orderId != field("obfuscatedAccountId") -> throw ApiError(Codes.BAD_PARAMS, "the purchase is of another order")
            products.none { it.substringBefore(':') == order.goods.productId } -> throw ApiError(Codes.BAD_PARAMS, "the purchase is of another product")
            token.isNullOrBlank() -> throw ApiError(Codes.BAD_PARAMS, "the purchase has no token")
            order.paid && order.purchaseToken != token -> throw ApiError(Codes.BAD_PARAMS, "the order was paid by another purchase")
            call.state.pay.orders.values.any { it !== order && it.purchaseToken == token } -> throw ApiError(Codes.BAD_PARAMS, "the purchase paid another order")
        }
    }

    /** Runs a pay server call for the session in the authorization header, in its envelope. */
    private fun payServer(call: Call, handler: (Account) -> Any): Reply {
        val (status, description, data) = try {
            Triple(PAY_SERVER_SUCCESS, "success", handler(call.state.authenticate(call.header("authorization"))))
        } catch (e: ApiError) {
            Triple(e.code, e.message ?: "", null)
        }
        val body = Json.gson.toJson(mapOf("StatusCode" to status, "Description" to description, "ResponseObject" to data))
        return Reply.Bytes(200, "application/json; charset=utf-8", body.toByteArray())
    }

    private fun goodsOf(call: Call, kind: String) = call.catalogue.goods.filter { it.kind == kind }

    private fun balances(account: Account) = mapOf("CoinsBalance" to account.coins.toString(), "BonusBalance" to account.bonus.toString())

    private fun operation(offer: Catalogue.Offer) = mapOf(
        "strategyId" to offer.strategyId,
        "activityId" to offer.activityId,
        "positionId" to offer.positionId,
        "groupId" to offer.groupId,
        "activityType" to offer.activityType,
        "exposeType" to offer.exposeType,
    )

    /** PaymentTypeInfo; a web payment's Href is its page on this server. */
    private fun paymentTypes(call: Call) = call.catalogue.pay.paymentTypes.map { type ->
        mapOf(
            "ImgUrl" to call.url("img/${type.image}.png"),
            "Code" to type.code,
            "PayId" to type.payId,
            "PmId" to type.pmId,
            "ZffsName" to type.name,
            "QtgmChannel" to type.name,
            "TpSide" to type.tpSide,
            "Bubble" to type.bubble,
            "Href" to if (type.page.isBlank()) "" else call.url("page/${type.page}.html"),
        )
    }

    /** CoinShopItemEntity; Title is the catalogue price, FormatTitle takes the store's price. */
    private fun coinItem(call: Call, goods: Catalogue.Goods, isDefault: Boolean, seconds: Long = -1) = mapOf(
        "Id" to goods.goodsId,
        "Title" to "${goods.currency} ${goods.price}",
        "FormatTitle" to "{0}",
        "ExtStr" to if (goods.bonus > 0) "+${goods.bonus} bonus" else "",
        "ShopItemId" to goods.goodsId,
        "ItemId" to goods.productId,
        "Price" to goods.price.toDouble(),
        "IsDefault" to isDefault,
        "Code" to 12,
        "CodeValue" to goods.currency,
        "Seconds" to seconds,
        "CustomData" to "goods=${goods.goodsId}",
        "PriceMoney" to goods.coins.toDouble(),
        "BonusNumber" to goods.bonus.toDouble(),
        "GoodsOptionId" to "goods-${goods.goodsId}",
        "CoinValue" to goods.coins.toString(),
        "TotalValue" to (goods.coins + goods.bonus).toString(),
        "AllItemIdList" to skus(call, goods),
    )

    /** RechargeCardItemEntity of a VIP card (Type 1). */
    private fun cardItem(call: Call, goods: Catalogue.Goods, isDefault: Boolean, seconds: Long = -1) = mapOf(
        "Code" to 12,
        "Id" to goods.goodsId,
        "ItemId" to goods.productId,
        "ShopItemId" to goods.goodsId,
        "CodeValue" to goods.currency,
        "SubscriptionDays" to goods.days,
        "Title" to "${goods.currency} ${goods.price}",
        "FormatTitle" to "{0}",
        "MainTitle" to "VIP ${goods.days} days",
        "Content" to "Watch every episode for ${goods.days} days",
        "Price" to goods.price.toDouble(),
        "Type" to 1,
        "CustomData" to "goods=${goods.goodsId}",
        "GoodsOptionId" to "goods-${goods.goodsId}",
        "Seconds" to seconds,
        "IsDefault" to isDefault,
        "AllItemIdList" to skus(call, goods),
    )

    /** PaymentCorrespondingSkuItem: the same product under each payment method (the half page keeps only an item that has one for the chosen method). */
    private fun skus(call: Call, goods: Catalogue.Goods) = call.catalogue.pay.paymentTypes.map { type ->
        mapOf("Id" to goods.goodsId, "Code" to type.code, "CodeValue" to goods.currency, "ItemId" to goods.productId, "IsNP" to true)
    }
}
