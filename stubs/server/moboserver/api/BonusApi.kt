package moboserver.api

import moboserver.Area
import moboserver.core.Account
import moboserver.core.ApiError
import moboserver.core.Call
import moboserver.core.Catalogue
import moboserver.core.Codes
import moboserver.core.Router
import moboserver.core.ok

/**
 * The bonus centre's calls (BonusApiService, UserApiService.bonusGet): the seven-day sign-in, one
 * day a day in a row (a missed day, or a finished week, starts again at day 1), and the
 * catalogue's tasks, whose rewards are claimed up to `times` a day once the task is done. Every
 * reward goes into the account's bonus purse. After the day's sign-in the play page's extra reward
 * (AdApi, signIn/extraTaskReport) is offered as the extra task until it is paid.
 */
object BonusApi : Area {
    /** The sign-in's task id; the app sends it back with the sign-in and the extra task. */
    const val SIGN_IN_TASK_ID = "sign-in"

    /** ADScene value of the bonus centre (SIGN_IN_PAGE). */
    const val SCENE_SIGN_IN_PAGE = 1

    /** BonusTaskEntity.claimStatus: to do, done and to claim, claimed as often as it may be today. */
    const val TASK_TO_DO = 1
    const val TASK_TO_CLAIM = 2
    const val TASK_CLAIMED = 3

    override fun register(router: Router) {
        // BonusApiEntity
        router.post("account/app/signIn/getSignInList", auth = true) { call ->
            val account = call.account
            val days = signedDays(call, account)
            val signedToday = account.signedInDay == call.state.today()
            ok(mapOf(
                "taskId" to SIGN_IN_TASK_ID,
                "welfareId" to SIGN_IN_TASK_ID,
                "index" to days,
                "indexStr" to "$days days",
                "welfareList" to call.catalogue.signIn.days.map { mapOf("index" to it.index, "bonus" to it.bonus, "version" to 1) },
                "rule" to "Sign in every day to get bonus; a missed day starts again at day 1. Tasks pay once done.",
                "isSignIn" to signedToday,
                "bonusStr" to account.bonus.toString(),
                "signNotify" to account.signNotify,
                "taskList" to call.catalogue.signIn.tasks.map { task(call, account, it) },
                "addtionTask" to if (signedToday) extraTask(call, account) else null,
            ))
        }
        // SignInResultApiEntity: the next day of the week, once a day.
        router.post("account/app/signIn/signIn/v2", auth = true) { call ->
            val account = call.account
            if (account.signedInDay == call.state.today()) throw ApiError(Codes.BAD_PARAMS, "signed in today already")
            val days = signedDays(call, account)
            val day = call.catalogue.signIn.days.firstOrNull { it.index == call.requireInt("index") }
            if (day == null || day.index != days + 1 || call.requireString("taskId") != SIGN_IN_TASK_ID) {
                throw ApiError(Codes.BAD_PARAMS, "day ${day?.index} is not the next day to sign")
            }
            account.signInDays = day.index
            account.signedInDay = call.state.today()
            call.state.changeBonus(account, day.bonus, "Sign-in day ${day.index}")
            ok(mapOf(
                "bonus" to day.bonus,
                "bonusStr" to "+${day.bonus}",
                "taskId" to SIGN_IN_TASK_ID,
                "extraTaskWatch" to extraTask(call, account),
            ))
        }
        // SignTaskGetBonusResultEntity: a done task's reward, up to its times a day; the ad task's
        // claim follows each rewarded ad the page showed for it.
        router.post("account/app/watchTask/bonusGet", auth = true) { call ->
            val account = call.account
            val task = call.catalogue.signIn.tasks.firstOrNull { it.taskId.toString() == call.requireString("taskId") }
                ?: throw ApiError(Codes.NOT_FOUND, "no task ${call.string("taskId")}")
            when (status(call, account, task)) {
                TASK_CLAIMED -> throw ApiError(Codes.BAD_PARAMS, "the task's reward was claimed")
                TASK_TO_DO -> if (task.type != 1) throw ApiError(Codes.BAD_PARAMS, "the task is not done")
            }
            account.taskClaims[task.taskId] = claims(call, account, task) + 1
            call.state.changeBonus(account, task.bonus, task.title)
            ok(mapOf("bonusNumDescription" to "+${task.bonus} bonus"))
        }
    }

    /** The days signed in a row that still count: none after a missed day or a finished week. */
    private fun signedDays(call: Call, account: Account): Int {
        val today = call.state.today()
        return when {
            account.signedInDay == today -> account.signInDays
            account.signedInDay == today - 1 && account.signInDays < call.catalogue.signIn.days.size -> account.signInDays
            else -> 0
        }
    }

    private fun claims(call: Call, account: Account, task: Catalogue.Task): Int {
        if (account.taskClaimsDay != call.state.today()) {
            account.taskClaimsDay = call.state.today()
            account.taskClaims.clear()
        }
        return account.taskClaims[task.taskId] ?: 0
    }

    /** Whether the task is done, by its type: 1 a rewarded ad (each claim follows one), 2 the sign-in reminder on, 3 minutes watched, 4 a series followed. */
    private fun status(call: Call, account: Account, task: Catalogue.Task): Int {
        if (claims(call, account, task) >= task.times) return TASK_CLAIMED
        val done = when (task.type) {
            1 -> true
            2 -> account.signNotify
            3 -> account.watchReports.filter { it.watchTaskType == 3 }.sumOf { it.watchSeconds ?: 0 } >= task.seconds
            4 -> account.followedSeries.isNotEmpty()
            else -> false
        }
        return if (done && task.type != 1) TASK_TO_CLAIM else TASK_TO_DO
    }

    // BonusTaskEntity
    private fun task(call: Call, account: Account, task: Catalogue.Task) = mapOf(
        "taskId" to task.taskId.toString(),
        "watchTaskType" to task.type,
        "styleType" to task.styleType,
        "title" to task.title,
        "description" to if (task.times > 1) "${claims(call, account, task)}/${task.times} today" else "",
        "maxGetBonus" to task.bonus * task.times,
        "btnTitle" to "Go",
        "claimStatus" to status(call, account, task),
        "taskSecond" to task.seconds,
        "taskCycle" to 2,
        "platformAdConfig" to if (task.type == 1) adUnits(call) else emptyList(),
    )

    /** ExtraTaskEntity: the play page's extra reward, while it is unpaid. */
    private fun extraTask(call: Call, account: Account): Map<String, Any>? {
        val offer = call.catalogue.ads.extraReward
        if (offer.detailId == 0L || offer.detailId in account.extraRewards) return null
        return mapOf(
            "addtionLimitCount" to 1,
            "addtionMaxCount" to 1,
            "bonus" to offer.bonus,
            "description" to "Watch a video: +${offer.bonus}",
            "taskId" to SIGN_IN_TASK_ID,
            "watchTaskType" to 1,
            "detailId" to offer.detailId,
            "platformAdConfig" to adUnits(call),
        )
    }

    private fun adUnits(call: Call) = call.catalogue.ads.rewardADs.filter { it.scene == SCENE_SIGN_IN_PAGE }
}
