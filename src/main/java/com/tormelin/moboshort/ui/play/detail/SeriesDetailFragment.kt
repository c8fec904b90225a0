/*
 * Shows the series description as the dialog pager's second page. It reads the series info from
 * the PlayVideoViewModel scoped to the host activity, so it shares state with the rest of the play
 * screen. Because of that, newInstance passes no arguments.
 */
package com.tormelin.moboshort.ui.play.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizFragment
import com.tormelin.moboshort.ui.play.PlayVideoViewModel

class SeriesDetailFragment : BaseBizFragment() {

    companion object {

        fun newInstance(): SeriesDetailFragment {
            return SeriesDetailFragment()
        }
    }

    /**
     * Resolved lazily on first access, so the activity view model is looked up only once the
     * fragment is attached and its view is being built.
     */
    private val viewModelLazy = lazy {
        getActivityViewModel(PlayVideoViewModel::class.java)
    }
    private val viewModel: PlayVideoViewModel
        get() {
            return viewModelLazy.value
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_series_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once when the view is created; later changes to seriesInfo do not update the text.
        val videoInfo = viewModel.seriesInfo
        view.findViewById<TextView>(R.id.detailView).text = videoInfo.description
    }
}
