package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.util.JsonUtil
import com.google.gson.JsonParser
import java.util.UUID

/**
 * The app's key-value store: servers (ProfileItem as JSON), their groups, the selection and the
 * settings, kept in Android's SharedPreferences.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "selected_server"
    private lateinit var main: SharedPreferences
    private lateinit var servers: SharedPreferences
    private lateinit var settings: SharedPreferences

    fun init(context: Context) {
        main = context.getSharedPreferences("main", Context.MODE_PRIVATE)
        servers = context.getSharedPreferences("servers", Context.MODE_PRIVATE)
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    fun getSelectServer(): String? = main.getString(KEY_SELECTED_SERVER, null)

    fun setSelectServer(guid: String) = main.edit().putString(KEY_SELECTED_SERVER, guid).commit()

    fun decodeServerConfig(guid: String): ProfileItem? =
        servers.getString(guid, null)?.let { JsonUtil.fromJson(it, ProfileItem::class.java) }

    /** Guids of the servers in [subscriptionId]'s group, in the order they were stored. */
    fun decodeServerList(subscriptionId: String): List<String> =
        main.getString("group.$subscriptionId", null)
            ?.let { JsonParser.parseString(it).asJsonArray.map { item -> item.asString } }
            .orEmpty()

    /** Stores [config] under a new guid at the end of its group; returns the guid. */
    fun encodeServerConfig(config: ProfileItem): String {
        val guid = UUID.randomUUID().toString().replace("-", "")
        servers.edit().putString(guid, JsonUtil.toJson(config)).commit()
        val list = decodeServerList(config.subscriptionId) + guid
        main.edit().putString("group.${config.subscriptionId}", JsonUtil.toJson(list)).commit()
        return guid
    }

    fun removeServerViaSubid(subscriptionId: String) {
        val editor = servers.edit()
        decodeServerList(subscriptionId).forEach { editor.remove(it) }
        editor.commit()
        main.edit().remove("group.$subscriptionId").commit()
    }

    fun decodeSettingsString(key: String): String? = settings.getString(key, null)

    fun encodeSettings(key: String, value: String?): Boolean = settings.edit().putString(key, value).commit()
}
