/*
 * A RecyclerView adapter for a looping carousel of recommended series. Each card shows a cover, an
 * optional discount label, a name, a follow button and an inline video player with subtitles.
 * getItemCount reports Int.MAX_VALUE, and every position is mapped back onto the list with a
 * modulo, so the list seems endless. During bind, only the card whose raw adapter position equals
 * playingPosition starts playback; every other card stops its player and shows the cover. Attach
 * and detach callbacks stop a card's player when it leaves the window and rebind the card when it
 * returns.
 */
package com.tormelin.moboshort.ui.play.widget.returnseriesrecommend

import android.annotation.SuppressLint
import android.graphics.Outline
import android.graphics.Path
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.ui.LayoutHelper
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.Codec
import com.tormelin.moboshort.model.SeriesDetailApiEntity
import com.tormelin.moboshort.player.PlayManager
import com.tormelin.moboshort.player.subtitle.view.SubtitleView
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView

class ReturnSeriesRecommendListAdapter : RecyclerView.Adapter<ReturnSeriesRecommendListAdapter.ViewHolder>() {

    /**
     * Replaced wholesale by setData; the caller's list is stored as given rather than copied.
     */
    private var items = arrayListOf<SeriesDetailApiEntity>()
    /**
     * Holds a raw adapter position, not a data index. It is compared with bindingAdapterPosition
     * in bind and in the playback-started event.
     */
    private var playingPosition: Int = 0

    @SuppressLint("NotifyDataSetChanged")
    fun setData(newData: ArrayList<SeriesDetailApiEntity>?) {
        // A null list becomes an empty one, which makes binding a no-op and getItemAt return null.
        items = newData ?: arrayListOf()
        notifyDataSetChanged()
    }

    /**
     * Only stores the index and notifies nothing, so the change shows up only when cards are next
     * bound or rebound.
     */
    fun setPlayingPosition(position: Int) {
        this.playingPosition = position
    }

    /**
     * Both callbacks get the wrapped data index (position modulo the list size) rather than the
     * raw adapter position.
     */
    interface OnItemClickListener {
        fun onItemClick(adapter: ReturnSeriesRecommendListAdapter, view: View, position: Int)
        fun onAddSeriesClick(adapter: ReturnSeriesRecommendListAdapter, view: View, position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.onItemClickListener = listener
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.stopOnDetach()
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.resumeOnAttach()
    }


    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.return_series_recommend_list_item, parent, false)
        return ViewHolder(view)
    }

    // Effectively endless; positions wrap around the data size
    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (items.isNotEmpty()) {
            // With 5 items, adapter position 12 binds item 12 % 5 = 2.
            val data = items.getOrNull(position % items.size) ?: return
            holder.bind(data)
        }
    }

    fun getItemAt(position: Int): SeriesDetailApiEntity? {
        return if (items.isNotEmpty()) {
            items.getOrNull(position % items.size)
        } else {
            null
        }
    }

    /**
     * Applies no modulo, so any raw position at or beyond the list size returns null.
     */
    fun getRawItemAt(position: Int): SeriesDetailApiEntity? {
        return items.getOrNull(position)
    }

    fun getPlayingPosition():Int{
        return playingPosition
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ViewGroup = itemView.findViewById(R.id.rootView)
        private val coverView: ImageView = itemView.findViewById(R.id.coverView)
        private val discountView: TextView = itemView.findViewById(R.id.discountView)

         private val playerView: TXCloudVideoView = itemView.findViewById(R.id.playerView)
        private val seriesNameView: TextView = itemView.findViewById(R.id.seriesNameView)
        private val addSeriesBtn: View = itemView.findViewById(R.id.addSeriesBtn)

        /**
         * Each holder owns one player for its whole life, so a recycled holder reuses the same
         * player across binds.
         */
        val player: TXVodPlayer = TXVodPlayer(itemView.context)
        private var subtitleView: SubtitleView? = null
        /**
         * Each holder builds its own config, and bind later changes its headers before every
         * start.
         */
        private val playConfig: TXVodPlayConfig = PlayManager.buildVodPlayConfig(720)
        /**
         * Set by stopOnDetach and cleared by bind. Only a card that was stopped on detach is
         * rebound on re-attach.
         */
        private var stoppedOnDetach = false

        fun stopOnDetach() {
            player.stopPlay(true)
            subtitleView?.cancelLoad()
            coverView.makeVisible()
            stoppedOnDetach = true
        }

        fun resumeOnAttach() {
            // On a first attach the card was just bound by onBindViewHolder, so rebinding here
            // would be redundant.
            if (!stoppedOnDetach) return
            stoppedOnDetach = false
            val pos = bindingAdapterPosition
            // A negative position means the holder has no current adapter position, so there is
            // nothing to rebind.
            if (pos < 0) return
            getItemAt(pos)?.let { bind(it) }
        }

        init {
            // The position is read at click time rather than at bind time, so a recycled holder
            // reports the data it currently shows.
            rootView.setOnClickListener { view -> onItemClickListener?.let { listener ->
                if (items.isNotEmpty()) {
                    val pos = bindingAdapterPosition
                    if (pos >= 0) {
                        listener.onItemClick(
                            this@ReturnSeriesRecommendListAdapter,
                            rootView,
                            pos % items.size
                        )
                    }
                }
            } }

            addSeriesBtn.setOnClickListener { view -> onItemClickListener?.let { listener ->
                if (items.isNotEmpty()) {
                    val pos = bindingAdapterPosition
                    if (pos >= 0) {
                        listener.onAddSeriesClick(
                            this@ReturnSeriesRecommendListAdapter,
                            rootView,
                            pos % items.size
                        )
                    }
                }
            } }

            // On API 33 and above only the top corners are rounded via the path. Older versions
            // fall back to a round rect with all four corners rounded.
            playerView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val path = roundRectPath(
                            view.width.toFloat(),
                            view.height.toFloat(),
                            7.dpToPx().toFloat()
                        )
                        outline.setPath(path)
                    } else {
                        outline.setRoundRect(
                            0, 0, view.width, view.height, 7.dpToPx().toFloat()
                        )
                    }
                }
            }
            // Without clipping, the outline shape would not cut the video surface to the rounded
            // corners.
            playerView.clipToOutline = true
            player.setConfig(playConfig)
            player.setVodListener(object : ITXVodPlayListener {
                override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?) {
                    when (event) {
                        // playback started
                        2004 -> {
                            // The position is checked again here because playingPosition can
                            // change between starting playback and the first frame arriving.
                            if (playingPosition == bindingAdapterPosition) {
                                coverView.setGone()
                            } else {
                                coverView.makeVisible()
                            }
                            // Passes the video's own width and height so subtitles are laid out
                            // against the real frame size.
                            subtitleView?.setFrameSize(
                                Size(
                                    this@ViewHolder.player.width, this@ViewHolder.player.height
                                ), true
                            )
                        }

                        // playback progress
                        2005 -> {
                            param?.let {
                                // The progress milliseconds drive which subtitle cue is shown.
                                subtitleView?.updateSubtitles(it.getInt("EVT_PLAY_PROGRESS_MS").toLong())
                            }

                        }
                    }
                }

                override fun onNetStatus(player: TXVodPlayer?, bundle: Bundle?) {
                }
            })
        }

        fun bind(item: SeriesDetailApiEntity) {
            stoppedOnDetach = false
            // All card text and visibility are reset on every bind, because holders are recycled
            // across positions.
            coverView.loadImage(item.seriesEntity.coverUrl)
            if (item.seriesEntity.discountText.isNullOrBlank()) {
                discountView.setInvisible()
            } else {
                discountView.text = item.seriesEntity.discountText
                discountView.makeVisible()
            }
            seriesNameView.text = item.seriesEntity.seriesName
            if (item.seriesEntity.isFollow) {
                addSeriesBtn.setGone()
            } else {
                addSeriesBtn.makeVisible()
            }

            player.setPlayerView(playerView)
            // Playback needs all three: this card is the playing one, an episode is present, and
            // that episode reports it can play.
            if (playingPosition == bindingAdapterPosition && item.episDetailEntity != null && item.episDetailEntity!!.canPlay()) {
                // If the player is already running, for example after a rebind from setData, the
                // video is left going and only the cover is hidden.
                if (!player.isPlaying) {
                    // The previous subtitle overlay is detached and its loading cancelled before a
                    // new one is created for this episode.
                    subtitleView?.let {
                        playerView.removeView(it)
                        it.cancelLoad()
                    }
                    subtitleView = SubtitleView(
                        playerView.context, item.episDetailEntity!!.subtitles, item.episDetailEntity!!.episId
                    )
                    playerView.addView(subtitleView, LayoutHelper.createFrameGravityParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                    val playerConfig =item.episDetailEntity!!.getPlayConfigWithResolution(720)
                    // For an H.265 stream with a fallback config, the player is told the stream is
                    // HEVC and given the fallback media URL as a backup.
                    if (playerConfig.defaultConfig.codec == Codec.H265 && playerConfig.fallConfig != null) {
                        player.setStringOption("mimetype", "video/hevc")
                        player.setStringOption("backup_url", playerConfig.fallConfig!!.mediaUrl)
                    }
                    // The Referer keeps only the scheme and host of the media URL, dropping the
                    // path and query. A parse exception yields an empty string, and the headers
                    // are then cleared.
                    val refer = try {
                        val u = Uri.parse(playerConfig.defaultConfig.mediaUrl)
                        "${u.scheme}://${u.host}"
                    } catch (_: Throwable) {
                        ""
                    }
                    if (refer.isNotBlank()) {
                        playConfig.setHeaders(hashMapOf("Referer" to refer))
                    } else {
                        playConfig.setHeaders(null)
                    }
                    // The config is applied again because the headers were just changed and must
                    // be in place before playback starts.
                    player.setConfig(playConfig)
                    player.startVodPlay(playerConfig.defaultConfig.mediaUrl)
                } else {
                    coverView.setGone()
                }
            } else {
                // Cards that are not the playing one stop playback, drop their subtitle overlay
                // and show the cover again.
                player.stopPlay(true)
                subtitleView?.cancelLoad()
                playerView.removeView(subtitleView)
                coverView.makeVisible()
            }
        }
    }

    /**
     * Traces a shape with quadratic-curve top corners of radius r and square bottom corners. With
     * width 300 and r 21, the top edge runs straight from x = 21 to x = 279.
     */
    private fun roundRectPath(width: Float, height: Float, r: Float): Path = Path().apply {
        moveTo(0f, r); quadTo(0f, 0f, r, 0f)
        lineTo(width - r, 0f); quadTo(width, 0f, width, r)
        lineTo(width, height); lineTo(0f, height); close()
    }
}
