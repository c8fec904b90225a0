package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.State
import moboserver.core.ok
import java.util.WeakHashMap

/**
 * Comments on episodes (repository/service UserApiService, the message/app/comment calls) and an account's
 * own comments (message/app/user/comment/summary). Each episode keeps its comments, newest first,
 * and each comment its replies, newest first; comment and reply ids come from one sequence, as the
 * delete call takes either. Likes are the accounts that gave them. A report hides the comment or
 * reply from the account that reported it; only its author may delete it, and a deleted comment
 * takes its replies with it.
 */
object CommentApi : Area {
    /** CommentSummaryDataEntity.type: the account's comment, or its reply under a comment. */
    private const val TYPE_COMMENT = 1
    private const val TYPE_REPLY = 2

    /** Replies that a comment row of the list carries before its reply pages are asked for. */
    private const val PREVIEW_REPLIES = 1

    class Comment(val id: Long, val author: Account, val seriesId: Long, val episId: Long, val content: String, val time: Long) {
        val likes = HashSet<Long>()
        val replies = ArrayList<Reply>()
    }

    class Reply(val id: Long, val author: Account, val comment: Comment, val to: Account?, val content: String, val time: Long) {
        val likes = HashSet<Long>()
    }

    private class Store {
        var nextId = 1L
        val comments = ArrayList<Comment>()
        val reported = HashMap<Long, HashSet<Long>>()
    }

    private val stores = WeakHashMap<State, Store>()

    private fun store(call: Call): Store = store(call.state)

    private fun store(state: State): Store = synchronized(stores) { stores.getOrPut(state) { Store() } }

    /** A new comment of [author] on [episode], listed first. */
    fun post(state: State, author: Account, episode: Catalogue.Episode, content: String): Comment {
        val store = store(state)
        return Comment(store.nextId++, author, episode.series.seriesId, episode.episId, content, state.now() * 1000).also { store.comments.add(0, it) }
    }

    /** The comments and replies of an episode that [account] sees (not those it reported). */
    fun total(call: Call, account: Account?, episId: Long): Long =
        visible(call, account, episId).sumOf { 1L + visibleReplies(call, account, it).size }

    override fun register(router: Router) {
        // SeriesCommentEntity
        router.post("message/app/comment/queryList", auth = true) { call ->
            val episId = call.requireLong("episId")
            val rows = visible(call, call.account, episId).map { comment(call, it, visibleReplies(call, call.account, it).take(PREVIEW_REPLIES)) }
            ok(linkedMapOf("commentAndReplyTotal" to total(call, call.account, episId), "commentPages" to page(call, rows)))
        }
        router.post("message/app/comment/total", auth = true) { call ->
            ok(total(call, call.account, call.requireLong("episId")))
        }
        // CommentReplyPagesEntity
        router.post("message/app/comment/queryDetail", auth = true) { call ->
            val comment = findComment(call, call.requireLong("commentId"))
            ok(page(call, visibleReplies(call, call.account, comment).map { reply(call, it) }))
        }
        // CommentDataEntity
        router.post("message/app/comment/submit", auth = true) { call ->
            val comment = post(call.state, call.account, episode(call), call.requireString("content"))
            ok(comment(call, comment, emptyList()))
        }
        // CommentReplyDataEntity; a reply to a reply is addressed to that reply's author.
        router.post("message/app/comment/reply", auth = true) { call ->
            episode(call)
            val content = call.requireString("content")
            val comment = findComment(call, call.requireLong("commentId"))
            val to = call.long("replyId")?.let { id -> comment.replies.firstOrNull { it.id == id } ?: throw ApiError(Codes.NOT_FOUND, "the reply is gone") }
            val store = store(call)
            val reply = Reply(store.nextId++, call.account, comment, to?.author, content, call.state.now() * 1000)
            comment.replies.add(0, reply)
            ok(reply(call, reply))
        }
        router.post("message/app/comment/like", auth = true) { call ->
            val likes = call.long("replyId")?.let { findReply(call, it).likes } ?: findComment(call, call.requireLong("commentId")).likes
            if (call.bool("like") == true) likes += call.account.id else likes -= call.account.id
            ok()
        }
        router.post("message/app/comment/{id}/delete", auth = true) { call ->
            val id = call.params.getValue("id").toLongOrNull() ?: throw ApiError(Codes.BAD_PARAMS, "id is required")
            val store = store(call)
            val comment = store.comments.firstOrNull { it.id == id }
            val reply = if (comment == null) findReply(call, id) else null
            if ((comment?.author ?: reply!!.author).id != call.account.id) throw ApiError(Codes.BAD_PARAMS, "only the author deletes it")
            if (comment != null) store.comments.remove(comment) else reply!!.comment.replies.remove(reply)
            ok()
        }
        router.post("message/app/comment/report", auth = true) { call ->
            val id = call.long("replyId")?.let { findReply(call, it).id } ?: findComment(call, call.requireLong("commentId")).id
            store(call).reported.getOrPut(call.account.id) { HashSet() } += id
            ok()
        }
        // Whether the series, the episode and (when given) the comment or reply are still there.
        router.post("message/app/comment/exist", auth = true) { call ->
            episode(call)
            call.long("commentId")?.let { findComment(call, it) }
            call.long("replyId")?.let { findReply(call, it) }
            ok()
        }
        // CommentSummaryEntity: the account's comments and replies, newest (highest id) first; likeTotal counts
        // the likes they received.
        router.post("message/app/user/comment/summary", auth = true) { call ->
            val account = call.account
            val comments = store(call).comments
            val own = comments.filter { it.author.id == account.id }.map { it.id to summaryRow(call, it, null) } +
                comments.flatMap { c -> c.replies.filter { it.author.id == account.id } }.map { it.id to summaryRow(call, it.comment, it) }
            val rows = own.sortedByDescending { it.first }.map { it.second }
            val likeTotal = comments.filter { it.author.id == account.id }.sumOf { it.likes.size } +
                comments.sumOf { c -> c.replies.filter { it.author.id == account.id }.sumOf { it.likes.size } }
            ok(
                linkedMapOf(
                    "accountId" to account.id,
                    "submitTotal" to rows.size,
                    "submitTotalStr" to rows.size.toString(),
                    "likeTotal" to likeTotal,
                    "likeTotalStr" to likeTotal.toString(),
                    "comments" to page(call, rows),
                )
            )
        }
    }

    private fun episode(call: Call) = call.catalogue.episode(call.requireLong("episId"))
        ?.takeIf { it.series.seriesId == call.requireLong("seriesId") }
        ?: throw ApiError(Codes.NOT_FOUND, "the episode is gone")

    private fun findComment(call: Call, id: Long): Comment =
        store(call).comments.firstOrNull { it.id == id } ?: throw ApiError(Codes.NOT_FOUND, "the comment is gone")

    private fun findReply(call: Call, id: Long): Reply =
        store(call).comments.asSequence().flatMap { it.replies }.firstOrNull { it.id == id } ?: throw ApiError(Codes.NOT_FOUND, "the reply is gone")

    private fun visible(call: Call, account: Account?, episId: Long): List<Comment> {
        val reported = account?.let { store(call).reported[it.id] }.orEmpty()
        return store(call).comments.filter { it.episId == episId && it.id !in reported }
    }

    private fun visibleReplies(call: Call, account: Account?, comment: Comment): List<Reply> {
        val reported = account?.let { store(call).reported[it.id] }.orEmpty()
        return comment.replies.filter { it.id !in reported }
    }

    /** CommentDataEntity, carrying [replies]. */
    private fun comment(call: Call, comment: Comment, replies: List<Reply>): Map<String, Any?> = linkedMapOf(
        "id" to comment.id,
        "accountId" to comment.author.id,
        "avatar" to (comment.author.avatarUrl ?: call.url("img/${comment.author.avatarImage}.png")),
        "accountName" to comment.author.nickName,
        "likeCount" to comment.likes.size,
        "likeCountStr" to comment.likes.size.toString(),
        "replyCount" to visibleReplies(call, call.account, comment).size,
        "content" to comment.content,
        "seriesId" to comment.seriesId,
        "episId" to comment.episId,
        "createTime" to comment.time.toString(),
        "createTimestamp" to comment.time,
        "me" to (comment.author.id == call.account.id),
        "like" to (call.account.id in comment.likes),
        "replies" to replies.map { reply(call, it) },
    )

    /** CommentReplyDataEntity. */
    private fun reply(call: Call, reply: Reply): Map<String, Any?> = linkedMapOf(
        "id" to reply.id,
        "accountId" to reply.author.id,
        "avatar" to (reply.author.avatarUrl ?: call.url("img/${reply.author.avatarImage}.png")),
        "accountName" to reply.author.nickName,
        "likeCount" to reply.likes.size,
        "likeCountStr" to reply.likes.size.toString(),
        "replyCount" to 0,
        "content" to reply.content,
        "seriesId" to reply.comment.seriesId,
        "episId" to reply.comment.episId,
        "createTime" to reply.time.toString(),
        "createTimestamp" to reply.time,
        "me" to (reply.author.id == call.account.id),
        "like" to (call.account.id in reply.likes),
        "toAccountId" to (reply.to?.id ?: 0L),
        "toAccountName" to (reply.to?.nickName ?: ""),
        "toAccountAvatar" to (reply.to?.let { it.avatarUrl ?: call.url("img/${it.avatarImage}.png") } ?: ""),
    )

    /** CommentSummaryDataEntity: the comment, with the account's [own] reply under it for a reply row. */
    private fun summaryRow(call: Call, comment: Comment, own: Reply?): Map<String, Any?> {
        val series = call.catalogue.series(comment.seriesId)
        val episode = call.catalogue.episode(comment.episId)
        return comment(call, comment, listOfNotNull(own)) + linkedMapOf(
            "type" to if (own == null) TYPE_COMMENT else TYPE_REPLY,
            "name" to (series?.name ?: ""),
            "coverUrl" to call.url("img/cover-${comment.seriesId}.png"),
            "submitTime" to (own?.time ?: comment.time),
            "submitSeriesId" to comment.seriesId,
            "submitEpisId" to comment.episId,
            "episNum" to (episode?.num ?: 0),
            "isFollow" to (comment.seriesId in call.account.followedSeries),
        )
    }

    /** {rows, total}: page pageNo (from 1) of pageSize rows; a page past the end has no rows. */
    private fun page(call: Call, rows: List<Any>): Map<String, Any> {
        val pageNo = (call.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (call.int("pageSize") ?: 10).coerceAtLeast(1)
        val from = ((pageNo - 1).toLong() * pageSize).coerceAtMost(rows.size.toLong()).toInt()
        return linkedMapOf("rows" to rows.drop(from).take(pageSize), "total" to rows.size)
    }
}
