/*
 * Forwards to ThemeStorage.getFont as a top-level suspend function, returning its string
 * unchanged.
 */
package com.example.listecourses

suspend fun loadFont(themeStorage: ThemeStorage): String = themeStorage.getFont()
