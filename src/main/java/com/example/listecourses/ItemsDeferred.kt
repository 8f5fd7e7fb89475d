package com.example.listecourses

/**
 * Returns whatever load gives, empty list included; any exception reaches the caller.
 */
suspend fun itemsDeferred(storage: CoursesStorage): List<ItemCourse> = storage.load()
