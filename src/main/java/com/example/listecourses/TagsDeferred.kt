package com.example.listecourses

/**
 * Returns the tags from load as they are, empty list included; exceptions propagate.
 */
suspend fun tagsDeferred(tagsStorage: TagsStorage): List<Tag> = tagsStorage.load()
