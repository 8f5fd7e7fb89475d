/*
 * Serializable tag with a random UUID id, a name and a default hex colour.
 */
package com.example.listecourses

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class Tag(
    val id: String = UUID.randomUUID().toString(),
    val nom: String,
    val couleur: String = "#FF91A4"
)
