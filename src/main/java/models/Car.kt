/*
 * A serializable car for a HumanBeing that holds only one boolean.
 */
package models

import kotlinx.serialization.Serializable

@Serializable
data class Car(val cool: Boolean)
