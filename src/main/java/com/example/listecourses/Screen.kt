/*
 * The three destinations AppNavigation switches between, each a singleton object.
 */
package com.example.listecourses

sealed class Screen {
    object Main : Screen()
    object Settings : Screen()
    object Credits : Screen()
}
