/*
 * Room data access for the cache table: insert-or-replace, lookup by the key column, and delete.
 */
package org.ralvanix.di.library.cache

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {

    /**
     * A conflicting row is replaced instead of failing; the returned Long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveCache(cache: Cache): Long

    @Query("select * from cache where `key` = :key")
    fun getCache(key: String): Cache?

    @Delete
    fun deleteCache(cache: Cache): Unit
}
