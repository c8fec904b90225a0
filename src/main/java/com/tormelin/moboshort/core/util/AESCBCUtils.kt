/*
 * Decrypts Base64 text with AES using an ASCII-encoded key and returns the plaintext string, or
 * null when decoding, key setup or decryption throws.
 */
package com.tormelin.moboshort.core.util

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESCBCUtils {
    // AES/ECB/PKCS7Padding 解密（IV 仅被构造，不参与解密）
    fun decryptAesEcb(strKey: String, strCipherText: String?, mstrIvParameter: String): String? {
        try {
            // The ASCII byte length of the key picks the AES key size; 16, 24 or 32 bytes are
            // accepted, and any other length throws during init and yields null.
            val key = strKey.toByteArray(Charset.forName("ASCII"))
            val keySpec = SecretKeySpec(key, "AES")

            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")

            val iv = IvParameterSpec(mstrIvParameter.toByteArray())

            // 初始化解密模式
             cipher.init(Cipher.DECRYPT_MODE, keySpec)

            // 执行解密
            val dataBytes = Base64.decode(strCipherText, Base64.DEFAULT)
            val decodedData = cipher.doFinal(dataBytes)
            return String(decodedData)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }
}
