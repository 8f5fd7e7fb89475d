/*
 * Serializable shopping-list entry; an instance built or decoded without an id gets a fresh random
 * UUID.
 */
package com.example.listecourses

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ItemCourse(
    val id: String = UUID.randomUUID().toString(),
    val nom: String,
    val complement: String = "",
    val achete: Boolean = false,
    val tagId: String? = TAG_SANS_ID
)
