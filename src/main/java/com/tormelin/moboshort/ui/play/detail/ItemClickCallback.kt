/*
 * Callback for an episode tap, passing its list position and entity.
 */
package com.tormelin.moboshort.ui.play.detail

import com.tormelin.moboshort.model.EpisItemEntity

interface ItemClickCallback{
    fun onItemClick(position: Int, episItemEntity: EpisItemEntity)
}
