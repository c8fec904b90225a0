package com.tormelin.moboshort.player

/**
 * What a play page reports to the player screen through PlayVideoViewModel.playEventLiveData:
 * its episode showed its first frame (PLAY_BEGIN) or played to the end (COMPLETE).
 */
enum class PlayEvent {
    PLAY_BEGIN, COMPLETE
}
