package com.example.listecourses

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Stockage du thème (couleur et style de police) via DataStore.
 */
class ThemeStorage(private val context: Context) {

    /**
     * Renaming these key strings orphans already-saved values, so reads fall back to the defaults.
     * They share one store, so they must not clash with other keys in it.
     */
    private val KEY_FONT = stringPreferencesKey("theme_font")
    private val KEY_FONT_SIZE = floatPreferencesKey("theme_font_size")

    /**
     * Récupère la couleur hexadécimale stockée. Par défaut, rose pastel.
     */
    suspend fun getThemeColor(): String {
        // first() takes a single snapshot and suspends until the store has been read. Later
        // changes are not observed.
        val prefs = context.sharedDataStore.data.first()
        return prefs[KEY_COLOR] ?: "#FF91A4"
    }

    /**
     * Enregistre la couleur de thème.
     */
    suspend fun setThemeColor(colorHex: String) {
        // edit suspends until the change is persisted.
        context.sharedDataStore.edit { prefs ->
            prefs[KEY_COLOR] = colorHex
        }
    }

    /**
     * Récupère le style de police à appliquer. Par défaut, "sans".
     */
    suspend fun getFont(): String {
        val prefs = context.sharedDataStore.data.first()
        return prefs[KEY_FONT] ?: "sans"
    }

    /**
     * Enregistre le style de police.
     */
    suspend fun setFont(font: String) {
        context.sharedDataStore.edit { prefs ->
            prefs[KEY_FONT] = font
        }
    }

    /**
     * Récupère la taille de police. Par défaut, 18.
     */
    suspend fun getFontSize(): Float {
        val prefs = context.sharedDataStore.data.first()
        // The default is returned only when the key is absent and is never written back.
        return prefs[KEY_FONT_SIZE] ?: 18f
    }

    /**
     * Enregistre la taille de police.
     */
    suspend fun setFontSize(size: Float) {
        context.sharedDataStore.edit { prefs ->
            prefs[KEY_FONT_SIZE] = size
        }
    }
}
