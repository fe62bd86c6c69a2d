// Stand-in for Firebase Remote Config (a remote service, not served here): fetches the flags from
// the app's server replacement (GET remote-config at the system property alrovik.base_url); as with
// Firebase, fetched values become readable once activated.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL

class FirebaseRemoteConfig internal constructor() {

    @Volatile
    private var values = JsonObject()

    @Volatile
    private var fetched: JsonObject? = null

    /**
     * Settings are ignored here.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /**
     * The interval is ignored and every call fetches, unlike Firebase, which throttles fetches.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        Thread {
            try {
                val baseUrl = System.getProperty("alrovik.base_url", "http://127.0.0.1:8080/")
                fetched = JsonParser.parseString(URL(baseUrl + "remote-config").readText()).asJsonObject
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }

    /** Makes the last fetched values the ones read; true when there were such values. */
    fun activate(): Task<Boolean> {
        val next = fetched ?: return Tasks.forResult(false)
        values = next
        fetched = null
        return Tasks.forResult(true)
    }

    fun getBoolean(key: String): Boolean = values.get(key)?.asBoolean ?: false

    fun getDouble(key: String): Double = values.get(key)?.asDouble ?: 0.0

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
