/*
 * Hashing and Base64 helpers that report failure as an empty result instead of throwing. MD5
 * digests are written as lowercase hex, two characters per byte.
 */
package com.tormelin.moboshort.core.util

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object CipherUtil {
    fun fileMd5(file: File): String {
        try {
            // An empty string is returned for a missing path or a directory, and also for any read
            // error caught below.
            if (!file.isFile) return ""
            val md = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(1024)
            var read = 0
            val fis = FileInputStream(file)
            // The file is read in 1024-byte chunks, so it is never held in memory whole.
            while (fis.read(buffer, 0, 1024).also { read = it } != -1) {
                md.update(buffer, 0, read)
            }
            fis.close()
            val md5 = md.digest()
            val sb = StringBuilder()
            for (b in md5) {
                val value = b.toInt() and 0xff
                // `toHexString` drops leading zeros, so values below 16 get a "0" prefix. For
                // example, byte 0x0a becomes "0a" rather than "a", keeping the output at 32
                // characters.
                if (value < 16) {
                    sb.append(0)
                }
                sb.append(Integer.toHexString(value))
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun md5(any: String): String {
        try {
            // `toByteArray()` uses UTF-8 here, so the digest depends on that encoding of the
            // string.
            val md5 = MessageDigest.getInstance("MD5").digest(any.toByteArray())
            val sb = StringBuilder()
            for (b in md5) {
                val value = b.toInt() and 0xff
                if (value < 16) {
                    sb.append(0)
                }
                sb.append(Integer.toHexString(value))
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun base64Encode(bytes: ByteArray): String {
        try {
            // `Base64.DEFAULT` inserts line breaks into longer output and ends it with a newline.
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun base64Decode(str: String): ByteArray {
        return try {
            Base64.decode(str, Base64.DEFAULT)
        } catch (e: Exception) {
            // Malformed input gives an empty array, with no stack trace printed.
            ByteArray(0)
        }
    }
}
