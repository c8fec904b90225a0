/*
 * Shows the activity pop-up as a fragment-managed dialog. newInstance stores the operation item,
 * the activity item and the event in the arguments bundle, so a recreated fragment gets them back.
 * onCreateDialog reads them again each time, counts the exposure only on the first creation, and
 * hands the cached image path and action to PopupActivityDialog.
 */
package com.tormelin.moboshort.ui.main

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.tormelin.moboshort.Event
import com.tormelin.moboshort.core.biz.OperationItem
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.model.ActivityItem
import com.tormelin.moboshort.model.LocalPopupActivity
import com.tormelin.moboshort.repository.AppBizDataManager

/**
 * The main screen's marketing pop-up of an activity: PopupActivityDialog with the activity's
 * cached image and action, kept by the fragment manager; its showing is reported once.
 */
class PopupActivityFragmentDialog : DialogFragment() {

    companion object {
        fun newInstance(operationItem: OperationItem, activityItem: ActivityItem, saEvent: Event): PopupActivityFragmentDialog {
            return PopupActivityFragmentDialog().apply {
                // These keys must match the ones read in onCreateDialog. Every value goes in as
                // Serializable, so each class has to stay serializable.
                arguments = Bundle().apply {
                    putSerializable("operationItem", operationItem)
                    putSerializable("activityItem", activityItem)
                    putSerializable("saEvent", saEvent)
                }
            }
        }
    }

    /**
     * getSerializable(String) is deprecated from Android 13 on, but it still works and is used for
     * every argument here.
     */
    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The activity item is read on every creation, because a recreated dialog needs the image
        // path and action again.
        val activityItem = requireArguments().getSerializable("activityItem") as ActivityItem
        // savedInstanceState is null only the first time the dialog is built. After a rotation or
        // restore it is non-null, so the exposure is reported and recorded once per showing.
        if (savedInstanceState == null) {
            val operationItem = requireArguments().getSerializable("operationItem") as OperationItem
            val saEvent = requireArguments().getSerializable("saEvent") as Event
            SensorsDataHelper.reportOperationPositionExposure(saEvent.id, saEvent.name, operationItem = operationItem)
            AppBizDataManager.recordOperationExposure(operationItem)
        }
        return PopupActivityDialog(
            requireActivity(),
            LocalPopupActivity(activityItem.getPopActivityCacheFilePath(), activityItem.ndAction),
        )
    }
}
