/*
 * Forwards to TagsStorage.load as a suspend call, returning its Tag list unchanged.
 */
package com.example.listecourses

suspend fun loadTags(tagsStorage: TagsStorage): List<Tag> = tagsStorage.load()
