package com.tormelin.moboshort.ui.watchhistory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.seriesshelf.SeriesShelfWatchHistoryFragment

/**
 * The whole watch history, opened from the user centre: the shelf's history page under a title
 * bar whose edit button toggles its edit mode. Back leaves edit mode first.
 */
class WatchHistoryActivity : BaseBizActivity() {

    companion object {
        fun start(context: Context?) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, WatchHistoryActivity::class.java))
        }
    }

    private val watchHistoryFragment: SeriesShelfWatchHistoryFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? SeriesShelfWatchHistoryFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_history)
        systemBar.setLightSystemBar()
        // After a re-creation the fragment manager has put the page back already.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, SeriesShelfWatchHistoryFragment())
                .commit()
        }
        findViewById<View>(R.id.backBtn).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        findViewById<View>(R.id.editBtn).setOnClickListener {
            watchHistoryFragment?.toggleEditMode()
        }
    }

    override fun onHandleBackPressed(): Boolean {
        return watchHistoryFragment?.consumeBackPressed() ?: false
    }
}
