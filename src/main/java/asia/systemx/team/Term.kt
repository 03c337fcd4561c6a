package asia.systemx.team

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Терминал стойки: одно хранилище отметок (sx_terminal.db) на приложение. */
object Term {
  private var app: Context? = null
  private var one: TermStore? = null

  /** The one TermStore; the device key is loaded before the store is handed out. */
  @Synchronized fun store(ctx: Context): TermStore {
    val c = ctx.applicationContext
    // A new application context rebuilds the store. The key is loaded first because the store is
    // created right after.
    if (one == null || app !== c) { TermKeys.load(c); one = TermStore(c); app = c }
    return one!!
  }
}

/**
 * Ключи терминала. Запечатанная форма — AES-256-GCM ключом устройства: 12 байт IV, затем
 * шифртекст с тегом. Ключ создаётся один раз и лежит в приватных настройках приложения.
 * PIN приходят с сервера хэшем: «sha256$<соль>$<hex sha256(соль + PIN)>».
 */
object TermKeys {
  @Volatile private var key: SecretKeySpec? = null
  private val rnd = SecureRandom()

  fun load(ctx: Context) {
    val p = ctx.getSharedPreferences("sx_term_key", Context.MODE_PRIVATE)
    // The first run creates 32 random bytes (AES-256). commit() writes them before any seal can
    // use them. If these prefs are lost, earlier sealed blobs can no longer be opened.
    val k = p.getString("k", null) ?: Base64.encodeToString(ByteArray(32).also { rnd.nextBytes(it) }, Base64.NO_WRAP)
      .also { p.edit().putString("k", it).commit() }
    key = SecretKeySpec(Base64.decode(k, Base64.NO_WRAP), "AES")
  }

  fun seal(plain: ByteArray): ByteArray {
    val iv = ByteArray(12).also { rnd.nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, checkNotNull(key), GCMParameterSpec(128, iv))
    // Result layout: 12-byte IV, then ciphertext with the 16-byte (128-bit) tag at its end.
    return iv + c.doFinal(plain)
  }

  /** Throws when the blob was not sealed with this device's key or was changed since. */
  fun open(blob: ByteArray): ByteArray {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes are the IV, and doFinal checks the tag over the rest.
    c.init(Cipher.DECRYPT_MODE, checkNotNull(key), GCMParameterSpec(128, blob, 0, 12))
    return c.doFinal(blob, 12, blob.size - 12)
  }

  /** Введённый PIN против хранимого хэша; сравнение за постоянное время. */
  fun checkPin(entered: String, stored: String): Boolean {
    val p = stored.split('$')
    // A malformed or non-sha256 stored value never matches.
    if (p.size != 3 || p[0] != "sha256") return false
    // The salt is prepended. With "sha256$ab$<hex>", this hashes "ab" followed by the entered PIN.
    val hash = MessageDigest.getInstance("SHA-256").digest((p[1] + entered).toByteArray())
      .joinToString("") { "%02x".format(it) }
    // The computed hex is lowercase, so the stored hex is lowercased to match. Differing lengths
    // return false.
    return MessageDigest.isEqual(hash.toByteArray(), p[2].lowercase().toByteArray())
  }
}
