/*
 * Keeps the shopping list as one JSON string under KEY_ITEMS in sharedDataStore. load reads the
 * current snapshot once and decodes it, giving an empty list when the entry is absent or
 * unreadable. save re-encodes and replaces the whole list, and clear deletes the entry.
 */
package com.example.listecourses

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class CoursesStorage(private val context: Context) {
    /**
     * encodeDefaults writes every field, so ids generated by default are stored and stay the same
     * across saves.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun load(): List<ItemCourse> {
        val raw = context.sharedDataStore.data.first()[KEY_ITEMS] ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(ItemCourse.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    suspend fun save(items: List<ItemCourse>) {
        val raw = json.encodeToString(ListSerializer(ItemCourse.serializer()), items)
        context.sharedDataStore.edit { it[KEY_ITEMS] = raw }
    }

    suspend fun clear() {
        context.sharedDataStore.edit { it.remove(KEY_ITEMS) }
    }
}
