/*
 * Keeps the tag list as one JSON string under KEY_TAGS in the shared DataStore; add and remove
 * each reload the whole list, change it and write the full list back.
 */
package com.example.listecourses

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer

class TagsStorage(private val context: Context) {
    suspend fun load(): List<Tag> {
        val prefs = context.sharedDataStore.data.first()
        val raw = prefs[KEY_TAGS] ?: return emptyList()
        // Stored text that fails to decode yields an empty list instead of an error.
        return runCatching { appJson.decodeFromString<List<Tag>>(raw) }.getOrDefault(emptyList())
    }

    suspend fun save(tags: List<Tag>) {
        val raw = appJson.encodeToString(ListSerializer(Tag.serializer()), tags)
        context.sharedDataStore.edit { it[KEY_TAGS] = raw }
    }

    suspend fun addTag(tag: Tag) {
        val existing = load().toMutableList()
        // Ids are not checked, so an existing id is appended again.
        existing.add(tag)
        save(existing)
    }

    suspend fun removeTag(tagId: String) {
        // An unknown id leaves the list unchanged, yet it is still saved.
        val existing = load().filter { it.id != tagId }
        save(existing)
    }
}
