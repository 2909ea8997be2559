/*
 * Stores any value in the Room cache under a string key. Values are turned into bytes with Java
 * object serialization on save and read back into objects on get. Every call queries the database
 * on the calling thread. Room's default builder rejects queries on the main thread, so callers
 * must run these calls elsewhere.
 */
package org.ralvanix.di.library.cache

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object DiStorage {

    fun <T> saveCache(key: String, body: T) {
        val cache = Cache()
        cache.key = key
        cache.data = toByteArray(body)
        CacheDatabase.get().getCacheDao().saveCache(cache)
    }

    /**
     * Returns null when no row has this key or when the stored bytes cannot be turned back into an
     * object.
     */
    fun <T> getCache(key: String): T? {
        val cache = CacheDatabase.get().getCacheDao().getCache(key)
        return cache?.data?.let {
            toObject(it) as? T
        }
    }

    /**
     * Builds a Cache that holds only the key and hands it to the DAO delete.
     */
    fun deleteCache(key: String): Unit {
        val cache = Cache()
        cache.key = key
        CacheDatabase.get().getCacheDao().deleteCache(cache)
    }

    /**
     * The body must be Serializable for writeObject to succeed.
     */
    private fun <T> toByteArray(body: T): ByteArray {
        var baos: ByteArrayOutputStream? = null
        var oos: ObjectOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            oos = ObjectOutputStream(baos)
            oos.writeObject(body)
            oos.flush()
            return baos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            baos?.close()
            oos?.close()
        }
        // This is reached when serialization fails, for example for a non-Serializable body, so an
        // empty array is stored. Reading those zero bytes back later fails in toObject, and
        // getCache returns null.
        return ByteArray(0)
    }

    private fun toObject(data: ByteArray): Any? {
        var bais: ByteArrayInputStream? = null
        var ois: ObjectInputStream? = null
        try {
            bais = ByteArrayInputStream(data)
            ois = ObjectInputStream(bais)
            return ois.readObject()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bais?.close()
            ois?.close()
        }
        // Any read failure, such as a truncated array or an unknown class, ends here with null.
        return null
    }

}
