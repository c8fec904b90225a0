/*
 * Gson-mapped sign-in result carrying bonus amounts, claim status, task ids and optional extra
 * tasks. The bonusCenterExtraTaskEntity getter merges an extra task with this result's
 * descriptions, watchTaskType and detailId, and keeps the result in a private field so later reads
 * return the same object.
 */
package com.tormelin.moboshort.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SignInResultApiEntity(
    @SerializedName("bonus")
    val bonus: Int = 0,
    @SerializedName("bonusStr")
    val bonusStr: String = "",
    @SerializedName("taskBonus")
    val taskBonus: Int = 0,
    @SerializedName("taskBonusDesc")
    val taskBonusDesc: String = "",
    @SerializedName("taskBonusSubDesc")
    val taskBonusSubDesc: String = "",
    @SerializedName("claimStatus")
    val claimStatus: Int = 0,
    @SerializedName("taskType")
    val watchTaskType: Int = 0,
    @SerializedName("extraHalfRewardRespVo")
    val extraHalfRewardModel: ExtraHalfRewardModel? = null,
    @SerializedName("extraTaskBrowser")
    val extraTaskBrowser: ExtraTaskEntity? = null,
    @SerializedName("extraTaskWatch")
    val extraTaskWatch: ExtraTaskEntity? = null,
    @SerializedName("detailId")
    val detailId: Long = 0,
    @SerializedName("taskId")
    val taskId: String = "",
) : Serializable {

    /**
     * Declared in the class body, so it is outside equals, hashCode and copy; it stays null when
     * neither extra task is present, so each read recomputes and returns null.
     */
    private var mBonusCenterExtraTaskEntity: ExtraTaskEntity? = null

    // Builds and caches the bonus-center task from the browser task, or the watch task if present
    val bonusCenterExtraTaskEntity: ExtraTaskEntity? get() {
        mBonusCenterExtraTaskEntity?.apply {
            return this
        }

        // Only href, taskSecond and relationId come from the browser task; every other field takes
        // ExtraTaskEntity's defaults.
        extraTaskBrowser?.apply {
            mBonusCenterExtraTaskEntity = ExtraTaskEntity(
                href = this.href,
                taskSecond = this.taskSecond,
                relationId = this.relationId,
                watchTaskType = this@SignInResultApiEntity.watchTaskType,
                detailId = this@SignInResultApiEntity.detailId,
                description = taskBonusDesc,
                subDescription = taskBonusSubDesc
            )
        }

        // Runs after the browser branch, so when both tasks are present this watch-task copy
        // replaces the browser result and is the one returned.
        extraTaskWatch?.apply {
            mBonusCenterExtraTaskEntity = copy(
                description = taskBonusDesc,
                subDescription = taskBonusSubDesc,
                watchTaskType = this@SignInResultApiEntity.watchTaskType,
                detailId = this@SignInResultApiEntity.detailId
            )
        }

        return mBonusCenterExtraTaskEntity
    }
}
