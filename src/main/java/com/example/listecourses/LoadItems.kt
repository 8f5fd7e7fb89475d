/*
 * Forwards to CoursesStorage.load as a suspend call, returning its ItemCourse list unchanged.
 */
package com.example.listecourses

suspend fun loadItems(storage: CoursesStorage): List<ItemCourse> = storage.load()
