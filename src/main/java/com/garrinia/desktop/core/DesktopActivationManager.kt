/*
 * Keeps a per-machine PRO licence in Java user Preferences and gets one from remote activation
 * servers. A device ID is hashed from host, user and architecture, then cached. A successful code
 * or trial activation saves the code, an HMAC token over code and device ID, and a tier.
 * isProActivated recomputes that token from the saved values and expires trial codes. getUserTier
 * builds on it, and updateCurrentTier publishes the result to a StateFlow. Network calls run on
 * Dispatchers.IO through executeApiPost, which tries the server list in order.
 */
package com.garrinia.desktop.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.prefs.Preferences
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Менеджер активации и лицензирования PRO для Windows Desktop.
 */
object DesktopActivationManager {

    private const val PREFS_NODE = "com.garrinia.desktop.license"
    private const val KEY_IS_PRO = "is_pro_activated"
    private const val KEY_ACTIVATION_CODE = "activation_code"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_OFFLINE_TOKEN = "offline_token"
    private const val KEY_TRIAL_EXPIRY = "trial_expiry_time"
    private const val KEY_USER_TIER = "user_tier"

    private const val HMAC_SALT = "HMAC_SALT_PLACEHOLDER"
    
    // -Dgarrinia.activation.url=<address> replaces the fixed servers, e.g. with a server on this machine.
    private val SERVER_URLS = System.getProperty("garrinia.activation.url")?.let { listOf(it) } ?: listOf(
         "https://activation.example",
         "https://activation-backup.example"
    )

    /**
     * Opened on first use in the user node picked from this object's package, and every key read
     * or written in this object lives in that one node.
     */
    private val prefs: Preferences by lazy { Preferences.userNodeForPackage(DesktopActivationManager::class.java) }

    /**
     * Holds FREE only until init runs on first access of the object, which replaces it with the
     * tier computed from saved preferences.
     */
    private val _currentTierFlow = MutableStateFlow(DesktopUserTier.FREE)
    val currentTierFlow: StateFlow<DesktopUserTier> = _currentTierFlow.asStateFlow()

    init {
        updateCurrentTier()
    }

    /**
     * ID устройства; при отсутствии генерируется из системных свойств ОС и сохраняется.
     */
    fun getDeviceId(): String {
        // A null or blank stored value triggers generation; once saved, the same ID is returned
        // even if the host name or user later changes, so saved tokens stay valid.
        var id = prefs.get(KEY_DEVICE_ID, null)
        if (id == null || id.isBlank()) {
            id = generateStableDeviceId()
            prefs.put(KEY_DEVICE_ID, id)
        }
        return id
    }

    private fun generateStableDeviceId(): String {
        return try {
            // Off Windows this variable can be null, and the string template then inserts the text
            // null, which still hashes to a stable value.
            val osName = System.getenv("COMPUTERNAME")
            val username = System.getProperty("user.name")
            val arch = System.getProperty("os.arch")
            val combined = "$osName|$username|$arch|WIN"
            
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(combined.toByteArray(Charsets.UTF_8))
            // Keeps the first 8 of the 32 SHA-256 bytes as 16 uppercase hex characters, so the ID
            // is always WIN- plus 16 characters.
            val hexId = hashBytes.take(8).joinToString("") { "%02x".format(it) }.uppercase()
            "WIN-$hexId"
        } catch (_: Exception) {
            // Hex of the current milliseconds, last 8 digits, differs on every call; getDeviceId
            // saves it, so it is generated only once per machine.
            val ts = System.currentTimeMillis().toString(16).takeLast(8).uppercase()
            "WIN-$ts"
        }
    }

    /**
     * Вычисляет HMAC-SHA256 токен для кода и устройства.
     */
    private fun computeOfflineToken(code: String, deviceId: String): String {
        // Any failure yields an empty string, which isProActivated never accepts as a match.
        return try {
            val keyBytes = HMAC_SALT.toByteArray(Charsets.UTF_8)
            val signingKey = SecretKeySpec(keyBytes, "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(signingKey)
            // Uppercasing the code means codes differing only in case produce the same token, for
            // example abc-1 and ABC-1 both sign ABC-1|<deviceId>.
            val message = "${code.uppercase()}|$deviceId"
            val rawHash = mac.doFinal(message.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(rawHash)
        } catch (_: Exception) {
            ""
        }
    }

    fun isProActivated(): Boolean {
        // Both token and code must be stored; either missing means not activated.
        val savedToken = prefs.get(KEY_OFFLINE_TOKEN, null) ?: return false
        val savedCode = prefs.get(KEY_ACTIVATION_CODE, null) ?: return false
        val expectedToken = computeOfflineToken(savedCode, getDeviceId())
        
        val isValid = expectedToken.isNotEmpty() && expectedToken == savedToken
        if (isValid) {
            // Only codes starting with TRIAL- are checked for expiry; a missing expiry reads as 0,
            // so such a code then counts as already expired.
            if (savedCode.startsWith("TRIAL-")) {
                val expiryTime = prefs.getLong(KEY_TRIAL_EXPIRY, 0L)
                if (System.currentTimeMillis() > expiryTime) {
                    // Reading the licence state also writes this cached flag, so the call has a
                    // side effect on preferences.
                    prefs.putBoolean(KEY_IS_PRO, false)
                    return false
                }
            }
            prefs.putBoolean(KEY_IS_PRO, true)
            return true
        }
        return false
    }

    fun getUserTier(): DesktopUserTier {
        if (!isProActivated()) return DesktopUserTier.FREE
        
        val savedTier = prefs.get(KEY_USER_TIER, null)
        // A saved PRO_PLUS tier wins outright; otherwise the tier is inferred from the code
        // prefix.
        if (savedTier == DesktopUserTier.PRO_PLUS.name) return DesktopUserTier.PRO_PLUS
        
        val code = prefs.get(KEY_ACTIVATION_CODE, "")?.uppercase() ?: ""
        // For example SUB-1234 or TRIAL-99 give PRO_PLUS, while ABC-1 gives PRO, even if PRO was
        // what activateCode stored.
        val isPlus = code.startsWith("AI-") || code.startsWith("SUB-") || 
                     code.startsWith("PRO+") || code.startsWith("PLUS-") || code.startsWith("TRIAL-")
        return if (isPlus) DesktopUserTier.PRO_PLUS else DesktopUserTier.PRO
    }

    fun updateCurrentTier() {
        _currentTierFlow.value = getUserTier()
    }

    /**
     * The cleaned code is trimmed and uppercased before both the request and the token, so a later
     * token check uses the same form.
     */
    suspend fun activateCode(rawCode: String): ActivationResult = withContext(Dispatchers.IO) {
        val cleanCode = rawCode.trim().uppercase()
        if (cleanCode.isEmpty()) return@withContext ActivationResult.Error("Введите код активации")

        val deviceId = getDeviceId()
        try {
            val jsonBody = JSONObject().apply {
                put("code", cleanCode)
                put("deviceId", deviceId)
                put("platform", "Windows")
            }
            
            val (code, body) = executeApiPost("/api/activate", jsonBody)
            // The body is parsed before the status is checked, so a non-JSON reply from any status
            // ends in the catch below as a connection error.
            val jsonResponse = JSONObject(body)
            
            if (code == 200) {
                val success = jsonResponse.optBoolean("success", false)
                if (success) {
                    val serverTier = jsonResponse.optString("tier", "")
                    // Prefixes here are matched without a hyphen, so a code such as AIX1 also
                    // counts as PRO_PLUS at this point.
                    val finalTier = if (serverTier.contains("PLUS") || cleanCode.startsWith("AI") || 
                                        cleanCode.startsWith("PLUS") || cleanCode.startsWith("SUB")) {
                        DesktopUserTier.PRO_PLUS.name
                    } else {
                        DesktopUserTier.PRO.name
                    }
                    
                    // The token is written together with the code it signs; isProActivated fails
                    // if either changes alone.
                    val validToken = computeOfflineToken(cleanCode, deviceId)
                    prefs.putBoolean(KEY_IS_PRO, true)
                    prefs.put(KEY_ACTIVATION_CODE, cleanCode)
                    prefs.put(KEY_OFFLINE_TOKEN, validToken)
                    prefs.put(KEY_USER_TIER, finalTier)
                    
                    // Runs after all writes so the published tier reflects the new activation.
                    updateCurrentTier()
                    ActivationResult.Success
                } else {
                    val err = jsonResponse.optString("error", "Код недействителен")
                    ActivationResult.Error(err)
                }
            } else {
                val err = jsonResponse.optString("error", "Ошибка сервера ($code)")
                ActivationResult.Error(err)
            }
        } catch (e: Exception) {
            ActivationResult.Error("Ошибка связи с сервером активации: ${e.message}")
        }
    }

    suspend fun requestTrialOtp(email: String): ActivationResult = withContext(Dispatchers.IO) {
        val cleanEmail = email.trim().lowercase()
        // Only emptiness and an @ sign are checked; the server does any further validation.
        if (cleanEmail.isEmpty() || !cleanEmail.contains("@")) {
            return@withContext ActivationResult.Error("Введите корректный E-mail")
        }

        val deviceId = getDeviceId()
        try {
            val jsonBody = JSONObject().apply {
                put("email", cleanEmail)
                put("deviceId", deviceId)
            }
            
            // The HTTP status is ignored here; only the success field in the body decides the
            // result.
            val (_, body) = executeApiPost("/api/trial-otp", jsonBody)
            val jsonResponse = JSONObject(body)
            if (jsonResponse.optBoolean("success", false)) {
                ActivationResult.Success
            } else {
                ActivationResult.Error(jsonResponse.optString("error", "Не удалось отправить код подтверждения"))
            }
        } catch (e: Exception) {
            ActivationResult.Error("Ошибка подключения: ${e.message}")
        }
    }

    suspend fun verifyTrialOtp(email: String, otp: String): ActivationResult = withContext(Dispatchers.IO) {
        val cleanEmail = email.trim().lowercase()
        val cleanOtp = otp.trim()
        val deviceId = getDeviceId()

        try {
            val jsonBody = JSONObject().apply {
                put("email", cleanEmail)
                put("code", cleanOtp)
                put("deviceId", deviceId)
            }
            
            val (_, body) = executeApiPost("/api/verify-trial-otp", jsonBody)
            val jsonResponse = JSONObject(body)
            
            if (jsonResponse.optBoolean("success", false)) {
                // The fallback code starts with TRIAL-, so the stored expiry is enforced for it; a
                // server-supplied code gets that check only if it has the same prefix.
                val dynamicCode = jsonResponse.optString("trialCode", "TRIAL-${System.currentTimeMillis()}")
                // Seven days is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms from the moment of
                // verification.
                val expiryTime = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000L) // 7 дней
                val validToken = computeOfflineToken(dynamicCode, deviceId)
                
                prefs.putBoolean(KEY_IS_PRO, true)
                prefs.put(KEY_ACTIVATION_CODE, dynamicCode)
                prefs.put(KEY_OFFLINE_TOKEN, validToken)
                prefs.putLong(KEY_TRIAL_EXPIRY, expiryTime)
                // Stored as PRO_PLUS so getUserTier returns it without looking at the code prefix.
                prefs.put(KEY_USER_TIER, DesktopUserTier.PRO_PLUS.name)
                
                updateCurrentTier()
                ActivationResult.Success
            } else {
                ActivationResult.Error(jsonResponse.optString("error", "Неверный код из письма"))
            }
        } catch (e: Exception) {
            ActivationResult.Error("Ошибка проверки: ${e.message}")
        }
    }

    /**
     * POST-запрос к серверам активации по очереди; при ответе 404 или 5xx пробует следующий сервер.
     */
    private fun executeApiPost(path: String, jsonBody: JSONObject): Pair<Int, String> {
        // Holds the latest exception so it can be rethrown if no server gives a usable answer.
        var lastException: Exception? = null
        for (baseUrl in SERVER_URLS) {
            try {
                val url = URL("$baseUrl$path")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                // Each server gets up to 8 seconds to connect and 8 to read.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonBody.toString())
                }

                val code = connection.responseCode
                // Non-200 replies are read from the error stream when there is one; otherwise from
                // the input stream, and a failure there is caught like any other.
                val stream = if (code == HttpURLConnection.HTTP_OK) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                val body = BufferedReader(InputStreamReader(stream)).use { it.readText() }
                
                // A 404 or 5xx reply moves on to the next server; any other status, including 400,
                // is returned to the caller at once.
                if (code == 404 || code >= 500) continue
                return Pair(code, body)
            } catch (e: Exception) {
                // A failure on one server is remembered and the loop goes on to the next.
                lastException = e
            }
        }
        // If every server answered 404 or 5xx without throwing, nothing was recorded and this
        // generic IOException is thrown instead.
        throw lastException ?: IOException("Не удалось подключиться к серверу активации")
    }
}
