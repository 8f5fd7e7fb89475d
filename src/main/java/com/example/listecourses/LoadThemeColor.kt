/*
 * Forwards to ThemeStorage.getThemeColor as a suspend call, returning its string unchanged.
 */
package com.example.listecourses

suspend fun loadThemeColor(themeStorage: ThemeStorage): String = themeStorage.getThemeColor()
