/*
 * Runs the bonus centre's view-model against a fresh MoboServer that each test starts, points the
 * app at and logs a device account into, then stops. Each helper observes a LiveData forever,
 * calls the view-model, waits until the observer holds a value, then removes the observer and
 * returns it, so every step is finished before the server's account is checked. The tests cover
 * the sign-in credit, a refused second sign-in and a task reward refused, paid once, then refused.
 */
package com.tormelin.moboshort.ui.bonuscenter

import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.BonusApiEntity
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.repository.AppBizDataManager
import com.tormelin.moboshort.repository.UserRepository
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bonus centre's view-model against the server stand-in: the sign-in and the task rewards. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BonusCenterViewModelTest {
    private val server = MoboServer()
    /**
     * The server's record for device id "device-1"; bonus checks compare with what the server
     * credited, not with the page.
     */
    private val account get() = server.state.deviceAccount("device-1")

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, done = done)

    /** Loads the page as the bonus centre does on resume and returns it. */
    private fun page(viewModel: BonusCenterViewModel): BonusApiEntity {
        var page: ViewResult<BonusApiEntity>? = null
        val observer = androidx.lifecycle.Observer<ViewResult<BonusApiEntity>> { page = it }
        viewModel.pageStateLiveData().observeForever(observer)
        viewModel.refreshBonus()
        await("the bonus page") { page != null }
        viewModel.pageStateLiveData().removeObserver(observer)
        return page!!.data!!
    }

    /** Signs in the next day as the page's sign-in button does; returns the result. */
    private fun signIn(viewModel: BonusCenterViewModel, page: BonusApiEntity, index: Int = page.hasSignInDays + 1): ViewResult<*> {
        var result: ViewResult<*>? = null
        val observer = androidx.lifecycle.Observer<ViewResult<*>> { result = it }
        viewModel.signInSuccessLiveData().observeForever(observer)
        // The day's version and the taskId come from the page passed in, so a test can replay an
        // older page; index defaults to one past hasSignInDays, 1 on a page with no day signed.
        viewModel.signIn(index, page.signInList.first { it.index == index }.version, page.taskId)
        await("the sign-in result") { result != null }
        viewModel.signInSuccessLiveData().removeObserver(observer)
        return result!!
    }

    private fun claim(viewModel: BonusCenterViewModel, watchTaskType: Int, taskId: String): ViewResult<*> {
        var result: ViewResult<*>? = null
        val observer = androidx.lifecycle.Observer<ViewResult<*>> { result = it }
        viewModel.extraTaskLiveData().observeForever(observer)
        viewModel.claimWatchReward(watchTaskType, taskId)
        await("the claim's result") { result != null }
        viewModel.extraTaskLiveData().removeObserver(observer)
        return result!!
    }

    @Test
    fun signingInCreditsTheDaysBonusAndThePageShowsIt() {
        val viewModel = BonusCenterViewModel()
        val before = page(viewModel)
        assertTrue(before.canRequestSignIn())
        val bonus = account.bonus

        val result = signIn(viewModel, before)
        assertTrue(result is ViewResult.Success)
        // Day 1's bonus from the page loaded before signing, matching the default index on a fresh
        // account, as the later assertion of one signed day confirms.
        val dayBonus = before.signInList.first { it.index == 1 }.bonus.toLong()
        assertEquals(bonus + dayBonus, account.bonus)

        val after = page(viewModel)
        assertTrue(after.hasSignIn)
        assertEquals(1, after.hasSignInDays)
        assertEquals((bonus + dayBonus).toString(), after.bonusStr)
        // the home tab's check-in badge reads the page the bonus centre loaded last
        assertTrue(AppBizDataManager.getBonusApiEntity()!!.hasSignIn)
    }

    @Test
    fun aSignedDayCannotSignAgain() {
        val viewModel = BonusCenterViewModel()
        val first = page(viewModel)
        signIn(viewModel, first)
        val bonus = account.bonus

        // The old page is replayed with day 2 and its version, so the refusal comes from the
        // server's record of today's sign-in; the balance must not move.
        val again = signIn(viewModel, first, index = 2)
        assertTrue(again is ViewResult.Error)
        assertEquals(bonus, account.bonus)
        assertFalse(page(viewModel).canRequestSignIn())
    }

    @Test
    fun aClaimedTaskCannotBeClaimedTwice() {
        val viewModel = BonusCenterViewModel()
        val follow = page(viewModel).taskList.first { it.title == "Follow a series" }
        assertTrue(claim(viewModel, follow.watchTaskType, follow.taskId) is ViewResult.Error)

        // Following a series through the repository is what makes the task claimable: claimStatus
        // reads 2 then, and 3 after the claim below.
        runBlocking { UserRepository.getInstance().saveFollowSeries(1001322L) }
        assertEquals(2, page(viewModel).taskList.first { it.taskId == follow.taskId }.claimStatus)
        val bonus = account.bonus
        assertTrue(claim(viewModel, follow.watchTaskType, follow.taskId) is ViewResult.Success)
        // The payout is the maxGetBonus the first page listed for the task; the repeated claim
        // after it leaves the balance unchanged.
        assertEquals(bonus + follow.maxGetBonus, account.bonus)

        assertTrue(claim(viewModel, follow.watchTaskType, follow.taskId) is ViewResult.Error)
        assertEquals(bonus + follow.maxGetBonus, account.bonus)
        assertEquals(3, page(viewModel).taskList.first { it.taskId == follow.taskId }.claimStatus)
    }
}
