/*
 * Accepts a user either nested under user or as flat top-level fields; resolvedUser returns
 * whichever form is present.
 */
package com.example.govori.network

data class CurrentUserResponse(
    val success: Boolean? = null,
    val user: UserData? = null,
    val error: String? = null,
    val id: Int? = null,
    val username: String? = null,
    val email: String? = null,
    val group_id: Int? = null
) {
    fun resolvedUser(): UserData? {
        user?.let { return it }
        // Flat fields form a user only when both id and username are set, and a nested user always
        // wins.
        if (id != null && username != null) {
            return UserData(
                id = id,
                username = username,
                email = email,
                group_id = group_id
            )
        }
        return null
    }
}
