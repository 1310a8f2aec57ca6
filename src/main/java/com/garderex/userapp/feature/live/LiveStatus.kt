package com.garderex.userapp.feature.live

/**
 * Stage of a live session: not started, live, ended, or replay.
 */
enum class LiveStatus {
    NOT_STARTED,
    LIVING,
    ENDED,
    REPLAY,
}
