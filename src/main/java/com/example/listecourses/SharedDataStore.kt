/*
 * Gives CoursesStorage, TagsStorage and ThemeStorage one shared place to keep their data, each
 * under its own string key.
 */
package com.example.listecourses

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

/**
 * The one preferences DataStore that CoursesStorage, TagsStorage and ThemeStorage share.
 */
val Context.sharedDataStore: DataStore<Preferences> by preferencesDataStore(name = "liste_courses")

val KEY_ITEMS = stringPreferencesKey("items")
val KEY_TAGS = stringPreferencesKey("tags")
val KEY_COLOR = stringPreferencesKey("theme_color")

/**
 * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
 * fields even when they hold their default values.
 */
val appJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
