/*
 * Reads and writes the stored session row in the SessionEntity table through a SqlDriver. Every
 * write binds its values by position, then notifies the SessionEntity table so that live Query
 * objects from selectSession re-run and see the change.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SessionQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Columns are read by index in SELECT order, and each !! asserts the value is non-null, so a
     * NULL column throws while mapping; LIMIT 1 yields at most one row.
     */
    fun <T : Any> selectSession(mapper: (kotlin.Long, kotlin.String, kotlin.String, kotlin.Long) -> T):
            Query<T> = Query(-875557848, arrayOf("SessionEntity"), driver, "Session.sq",
            "selectSession",
            "SELECT SessionEntity.userId, SessionEntity.nickName, SessionEntity.phone, SessionEntity.expiresAtEpochMillis FROM SessionEntity LIMIT 1")
            { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getLong(3)!!
        )
    }

    fun selectSession(): Query<SessionEntity> = selectSession { userId, nickName, phone,
            expiresAtEpochMillis ->
        SessionEntity(
            userId,
            nickName,
            phone,
            expiresAtEpochMillis
        )
    }

    /**
     * INSERT OR REPLACE overwrites a row that conflicts on a key, instead of failing.
     */
    fun upsertSession(
        userId: kotlin.Long?,
        nickName: kotlin.String,
        phone: kotlin.String,
        expiresAtEpochMillis: kotlin.Long,
    ) {
        driver.execute(-1078224747,
            """
    |INSERT OR REPLACE INTO SessionEntity(userId, nickName, phone, expiresAtEpochMillis)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
            bindLong(0, userId)
            bindString(1, nickName)
            bindString(2, phone)
            bindLong(3, expiresAtEpochMillis)
        }
        // Without this notification, queries watching SessionEntity would keep stale results.
        notifyQueries(-1078224747) { emit ->
            emit("SessionEntity")
        }
    }

    /**
     * Placeholders bind in order, expiry then userId; with no matching row nothing changes, though
     * listeners are still notified.
     */
    fun updateSessionExpiry(expiresAtEpochMillis: kotlin.Long, userId: kotlin.Long) {
        driver.execute(-122386226,
            """
    |UPDATE SessionEntity
    |SET expiresAtEpochMillis = ?
    |WHERE userId = ?
    """.trimMargin(), 2) {
            bindLong(0, expiresAtEpochMillis)
            bindLong(1, userId)
        }
        notifyQueries(-122386226) { emit ->
            emit("SessionEntity")
        }
    }

    fun clearSession() {
        // Deletes every row, not just one user's session.
        driver.execute(-1063933029, """DELETE FROM SessionEntity""", 0)
        notifyQueries(-1063933029) { emit ->
            emit("SessionEntity")
        }
    }
}
