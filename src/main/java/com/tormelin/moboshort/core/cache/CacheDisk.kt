/*
 * Keeps strings, JSON, serialized objects and raw bytes in a DiskLruCache, each with an optional
 * expiry time. Every put passes the caller's key through CipherUtil.md5, opens an editor, writes
 * the value into slot 0 with one of the write helpers and, only if that worked, writes the due
 * time into slot 1 and commits. Every get looks up the same hashed key, reads slot 1, removes the
 * entry and returns the default once the due time is reached, and otherwise decodes slot 0. Errors
 * are caught and end in the default value or a silent no-op. The only shared state is lruCache,
 * which clear() replaces with a fresh instance.
 */
package com.tormelin.moboshort.core.cache

import androidx.annotation.Nullable
import com.jakewharton.disklrucache.DiskLruCache
import com.tormelin.moboshort.core.util.CipherUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Serializable

/**
 * The default maxSize is 50 × 1024 × 1024 = 52,428,800 bytes, and appVersion is cut down to an Int
 * before DiskLruCache sees it.
 */
class CacheDisk @JvmOverloads constructor(
    dictionary: File,
    appVersion: Long,
    maxSize: Long = 50L * 1024L * 1024L,
) {
    // Each entry holds two values: index 0 is the data, index 1 the expiry time (-1 means it never expires)
    @JvmField
    var lruCache: DiskLruCache = DiskLruCache.open(dictionary.apply { if (exists().not()) mkdirs() }, appVersion.toInt(), 2, maxSize)

    /**
     * Kept so that clear() can reopen the cache with the same version that the constructor used.
     */
    private val cacheAppVersion: Int = appVersion.toInt()

    /**
     * A null string returns false without touching the stream. Closing the writer in finally also
     * closes the editor's stream, and that has to happen before the caller commits.
     */
    fun writeString(string: String?, outputStream: OutputStream): Boolean {
        if (string == null) return false
        val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))
        return try {
            bufferedWriter.write(string)
            bufferedWriter.flush()
            true
        } catch (e: Exception) {
            false
        } finally {
            try {
                bufferedWriter.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The close call is null-safe because the ObjectOutputStream constructor writes a header and
     * can throw before the variable is assigned.
     */
    fun writeSerializable(serializable: Serializable?, outputStream: OutputStream): Boolean {
        if (serializable == null) return false
        var objectOutputStream: ObjectOutputStream? = null
        return try {
            objectOutputStream = ObjectOutputStream(outputStream)
            objectOutputStream.writeObject(serializable)
            objectOutputStream.flush()
            true
        } catch (e: Exception) {
            false
        } finally {
            try {
                objectOutputStream?.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Bytes go straight to the editor's stream with no wrapper, and the passed stream itself is
     * closed in finally.
     */
    fun writeByteArray(byteArray: ByteArray?, outputStream: OutputStream): Boolean {
        if (byteArray == null) return false
        return try {
            outputStream.write(byteArray)
            outputStream.flush()
            true
        } catch (e: Exception) {
            false
        } finally {
            try {
                outputStream.close()
            } catch (e: Exception) {
            }
        }
    }

    // Stores the absolute expiry time; a duration of -1 keeps the entry forever
    fun writeExpiry(edit: DiskLruCache.Editor, dueTimeInMillis: Long): DiskLruCache.Editor {
        // For example, with now = 1,000,000 and a duration of 60,000, the stored value is
        // 1,060,000. Any other negative duration gives a time already in the past, so the entry
        // counts as expired on its next read.
        val dueTime = if (dueTimeInMillis == -1L) -1L else (System.currentTimeMillis() + dueTimeInMillis)
        edit[1] = dueTime.toString()
        return edit
    }

    fun readExpiry(snapshot: DiskLruCache.Snapshot): Long {
        // A missing slot 1 is read as "never expires". A non-numeric value throws here, and the
        // getters' catch blocks turn that into their default.
        val stringExpire: String = snapshot.getString(1) ?: return -1L
        return stringExpire.toLong()
    }

    fun remove(key: String): Boolean {
        return try {
            // Hashes the key the same way the puts do, so callers pass the raw key. The result is
            // false if there is no entry or if the removal throws.
            lruCache.remove(CipherUtil.md5(key))
        } catch (e: Exception) {
            e.toString()
            false
        }
    }

    fun maxSize(): Long {
        return lruCache.maxSize
    }

    fun size(): Long {
        return lruCache.size()
    }

    fun clear() {
        try {
            // delete() closes the cache and removes its files. If it throws, lruCache stays as the
            // old, closed instance.
            lruCache.delete()
            lruCache.directory.delete()
            // directory and maxSize are read from the old instance as arguments, before the field
            // is reassigned.
            lruCache = DiskLruCache.open(lruCache.directory, cacheAppVersion, 2, lruCache.maxSize)
        } catch (exception: Exception) {
            exception.toString()
        }
    }

    @JvmOverloads
    fun putString(key: String, value: String?, dueTimeInMillis: Long = -1L) {
        try {
            if (value == null) return
            // edit() returns null while another edit on the same entry is open, and in that case
            // the value is silently not stored.
            lruCache.edit(CipherUtil.md5(key))?.run {
                val outputStream = newOutputStream(0) ?: return
                // commit() publishes slot 0 and slot 1 together. abort() throws the partial write
                // away, so a failed write never leaves a value without an expiry.
                if (writeString(value, outputStream)) writeExpiry(this, dueTimeInMillis).commit()
                else abort()
            }
        } catch (exception: Exception) {
            exception.toString()
        }
    }

    @JvmOverloads
    fun putJsonObj(key: String, jsonObject: JSONObject?, dueTimeInMillis: Long = -1L) {
        // JSON is stored as its text form, which is why getJsonObj and getJsonArray read it back
        // through getString. A null object stores nothing.
        putString(key, jsonObject?.toString(), dueTimeInMillis)
    }

    @JvmOverloads
    fun putJsonArray(key: String, jsonArray: JSONArray?, dueTimeInMillis: Long = -1L) {
        putString(key, jsonArray?.toString(), dueTimeInMillis)
    }

    @JvmOverloads
    fun putSerializable(key: String, serializable: Serializable?, dueTimeInMillis: Long = -1L) {
        try {
            if (serializable == null) return
            lruCache.edit(CipherUtil.md5(key))?.run {
                val outputStream = newOutputStream(0) ?: return
                if (writeSerializable(serializable, outputStream)) writeExpiry(this, dueTimeInMillis).commit()
                else abort()
            }
        } catch (exception: Exception) {
            exception.toString()
        }
    }

    @JvmOverloads
    fun putByteArray(key: String, byteArray: ByteArray?, dueTimeInMillis: Long = -1L) {
        try {
            if (byteArray == null) return
            lruCache.edit(CipherUtil.md5(key))?.run {
                val outputStream = newOutputStream(0) ?: return
                if (writeByteArray(byteArray, outputStream)) writeExpiry(this, dueTimeInMillis).commit()
                else abort()
            }
        } catch (exception: Exception) {
            exception.toString()
        }
    }

    @Nullable
    @JvmOverloads
    fun getString(key: String, defaultValue: String? = null): String? {
        // Any failure while hashing or looking up becomes a null snapshot, and that leads to
        // defaultValue below.
        val snapshot: DiskLruCache.Snapshot? = try {
            val keyMd5 = CipherUtil.md5(key)
            lruCache[keyMd5]
        } catch (exception: Exception) {
            exception.toString()
            null
        }
        try {
            if (snapshot == null) return defaultValue
            val dueTime = readExpiry(snapshot)
            // The comparison uses >=, so an entry whose due time equals the current time already
            // counts as expired.
            if (dueTime != -1L && System.currentTimeMillis() >= dueTime) {
                remove(key)
                return defaultValue
            }
            val inputStream = snapshot.getInputStream(0)
            if (inputStream == null) return defaultValue
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
            // If readText throws, result keeps defaultValue instead of a partly read string.
            var result = defaultValue
            try {
                result = reader.readText()
            } catch (exception: Exception) {
            } finally {
                try {
                    reader.close()
                } catch (exception: Exception) {
                }
            }
            return result
        } catch (exception: Exception) {
            exception.toString()
        } finally {
            // This finally runs on every path, including the early returns, so the snapshot's
            // streams are always released.
            snapshot?.close()
        }
        return defaultValue
    }

    @Nullable
    @JvmOverloads
    fun getJsonObj(key: String, defaultValue: JSONObject? = null): JSONObject? {
        // getString is called without a default so that a missing entry falls back to this
        // method's own defaultValue. Text that fails to parse also returns it.
        val result = getString(key) ?: return defaultValue
        return try {
            JSONObject(result)
        } catch (exception: Throwable) {
            exception.toString()
            defaultValue
        }
    }

    @Nullable
    @JvmOverloads
    fun getJsonArray(key: String, defaultValue: JSONArray? = null): JSONArray? {
        val result = getString(key) ?: return defaultValue
        return try {
            JSONArray(result)
        } catch (exception: JSONException) {
            exception.toString()
            defaultValue
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Nullable
    @JvmOverloads
    fun <T> getSerializable(key: String, defaultValue: T? = null): T? {
        val snapshot: DiskLruCache.Snapshot? = try {
            val keyMd5 = CipherUtil.md5(key)
            lruCache[keyMd5]
        } catch (exception: Exception) {
            exception.toString()
            null
        }
        try {
            if (snapshot == null) return defaultValue
            val dueTime = readExpiry(snapshot)
            if (dueTime != -1L && System.currentTimeMillis() >= dueTime) {
                remove(key)
                return defaultValue
            }
            val inputStream = snapshot.getInputStream(0)
            if (inputStream != null) {
                // use() closes the object stream after reading. Deserialization errors are caught
                // below and give defaultValue.
                return ObjectInputStream(inputStream).use { it.readObject() as T }
            }
        } catch (exception: Exception) {
            exception.toString()
        } finally {
            snapshot?.close()
        }
        return defaultValue
    }

    @Nullable
    @JvmOverloads
    fun getByteArray(key: String, defaultValue: ByteArray? = null): ByteArray? {
        val snapshot: DiskLruCache.Snapshot? = try {
            val keyMd5 = CipherUtil.md5(key)
            lruCache[keyMd5]
        } catch (exception: Exception) {
            exception.toString()
            null
        }
        try {
            if (snapshot == null) return defaultValue
            val dueTime = readExpiry(snapshot)
            if (dueTime != -1L && System.currentTimeMillis() >= dueTime) {
                remove(key)
                return defaultValue
            }
            // The value is copied in 512-byte chunks. Closing a ByteArrayOutputStream has no
            // effect, so toByteArray still returns the data after use() closes it.
            val stream = ByteArrayOutputStream()
            val inputStream = snapshot.getInputStream(0) ?: return defaultValue
            inputStream.use {
                stream.use {
                    inputStream.copyTo(stream, 512)
                }
            }
            return stream.toByteArray()
        } catch (exception: Exception) {
            exception.toString()
        } finally {
            snapshot?.close()
        }
        return defaultValue
    }
}
