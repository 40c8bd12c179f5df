package com.example.govori.domain.usecase

/** Why the local workspace was left untouched on sign-in. */
enum class SignInAdoptionSkip {
    /** No signed-in user. */
    NOT_SIGNED_IN,
    /** Signed in, but there are no server groups for the user. */
    NO_SERVER_GROUPS,
    /** Nothing local to drop. */
    NOTHING_TO_DROP,
}
