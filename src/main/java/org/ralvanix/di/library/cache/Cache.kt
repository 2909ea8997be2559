/*
 * Room entity: each row maps a string primary key to a nullable byte array.
 */
package org.ralvanix.di.library.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored value: the serialised bytes under their key (table "cache").
 */
@Entity(tableName = "cache")
class Cache {
    @PrimaryKey
    var key: String = ""

    var data: ByteArray? = null
}
