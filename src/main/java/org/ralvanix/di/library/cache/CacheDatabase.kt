/*
 * Holds one Room database file named "bri_cache" over the Cache entity. It is built once, on first
 * use of the companion, and its DAO is reached through get().
 */
package org.ralvanix.di.library.cache

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import org.ralvanix.di.library.util.AppGlobals

@Database(entities = [Cache::class], version = 1)
abstract class CacheDatabase : RoomDatabase() {

    abstract fun getCacheDao(): CacheDao

    companion object {
        private lateinit var database : CacheDatabase

        /**
         * This runs on first access to the companion. AppGlobals.get() must already return the
         * application by then, or the !! throws and initialization fails.
         */
        init {
            val application = AppGlobals.get()!!
            database =
                Room.databaseBuilder(
                    application.applicationContext,
                    CacheDatabase::class.java,
                    "bri_cache"
                )
                    .build()
        }

        fun get(): CacheDatabase {
            return database
        }
    }
}
