package models

import kotlinx.serialization.Serializable

/**
 * The values of the PostgreSQL weapontype enum that DatabaseManager creates.
 */
@Serializable
enum class WeaponType {
    HAMMER,
    SHOTGUN,
    BAT
}
