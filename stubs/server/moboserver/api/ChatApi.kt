package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.ChatMessage
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.State
import moboserver.core.ok

/**
 * The customer-service chat (repository/service MessageApiService) and the agent's side of it.
 * Each account keeps its chat (Account.chat). postChat adds the user's message; receiveChat hands
 * out the agents' messages that the user has not received yet, newest first (the app's list order),
 * those of one conversation type per call. An agent (a tester) answers through the admin routes,
 * which are not the app's API: no token and no x-sign.
 */
object ChatApi : Area {
    /** The customer-service conversation type (the app's thread 0000000001). */
    const val TYPE_CUSTOMER_SERVICE = 1

    /** The agent's uid when the admin call names none. */
    const val AGENT_UID = 1L

    override fun register(router: Router) {
        // {msg{messageType, content, picture, bigPicture}, account, nickName} -> Boolean
        router.post("message/app/customer/postChat", auth = true) { call ->
            val msg = call.body.getAsJsonObject("msg") ?: throw ApiError(Codes.BAD_PARAMS, "msg is required")
            fun field(name: String) = msg.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""
            val messageType = field("messageType").toIntOrNull() ?: throw ApiError(Codes.BAD_PARAMS, "msg.messageType is required")
            if (field("content").isBlank() && field("bigPicture").isBlank()) throw ApiError(Codes.BAD_PARAMS, "the message is empty")
            val account = call.account
            account.chat += ChatMessage(nextId(account), true, TYPE_CUSTOMER_SERVICE, account.id, call.string("nickName") ?: account.nickName,
                messageType, field("content"), field("picture"), field("bigPicture"), nowMs(call.state))
            ok(true)
        }
        // ChatMessageApiEntity {type, customer[], requestUserId}: the undelivered agents' messages.
        router.post("message/app/customer/receiveChat", auth = true) { call ->
            val account = call.account
            val pending = account.chat.filter { !it.delivered }
            val type = pending.firstOrNull()?.type ?: TYPE_CUSTOMER_SERVICE
            val handed = pending.filter { it.type == type }
            handed.forEach { it.delivered = true }
            ok(linkedMapOf(
                "type" to type,
                "customer" to handed.reversed().map { m ->
                    linkedMapOf(
                        "msgId" to m.msgId, "uid" to m.uid, "nick" to m.nick, "act" to "", "ts" to m.ts, "head" to "",
                        "msg" to linkedMapOf("content" to m.content, "picture" to m.picture, "bigPicture" to m.bigPicture, "messageType" to m.messageType),
                    )
                },
                "requestUserId" to account.id.toString(),
            ))
        }

        // Admin (a tester): an agent's reply to account accountId: {accountId, content} or a picture
        // {accountId, picture, bigPicture}; optional messageType (1 text, 2 picture), type (1 the
        // customer service, another: a conversation with uid), uid, nick. Answers its msgId.
        router.post("admin/chat/reply", signed = false) { call ->
            val account = call.state.account(call.requireLong("accountId")) ?: throw ApiError(Codes.BAD_PARAMS, "no such account")
            val content = call.string("content") ?: ""
            val bigPicture = call.string("bigPicture") ?: ""
            if (content.isBlank() && bigPicture.isBlank()) throw ApiError(Codes.BAD_PARAMS, "content or bigPicture is required")
            val message = ChatMessage(nextId(account), false, call.int("type") ?: TYPE_CUSTOMER_SERVICE, call.long("uid") ?: AGENT_UID,
                call.string("nick") ?: "Customer service", call.int("messageType") ?: if (content.isBlank()) 2 else 1,
                content, call.string("picture") ?: bigPicture, bigPicture, nowMs(call.state))
            account.chat += message
            ok(message.msgId)
        }
        // Admin: the account's whole chat, oldest first, with who wrote each message.
        router.post("admin/chat/messages", signed = false) { call ->
            val account = call.state.account(call.requireLong("accountId")) ?: throw ApiError(Codes.BAD_PARAMS, "no such account")
            ok(account.chat.map { m ->
                linkedMapOf("msgId" to m.msgId, "from" to if (m.fromUser) "user" else "agent", "type" to m.type, "uid" to m.uid, "nick" to m.nick,
                    "messageType" to m.messageType, "content" to m.content, "picture" to m.picture, "bigPicture" to m.bigPicture, "ts" to m.ts, "delivered" to m.delivered)
            })
        }
    }

    private fun nextId(account: Account): Long = account.chat.size + 1L

    private fun nowMs(state: State): Long = System.currentTimeMillis() + state.clockOffsetSeconds * 1000
}
