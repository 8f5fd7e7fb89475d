/*
 * Forwards to ThemeStorage.getFontSize as a suspend call, returning its Float unchanged.
 */
package com.example.listecourses

suspend fun loadFontSize(themeStorage: ThemeStorage): Float = themeStorage.getFontSize()
