/*
 * Looks up a stored profile by id through ProfileManager.
 */
package io.nekohasekai.sfa.ui.main

import io.nekohasekai.sfa.database.ProfileManager

internal suspend fun getCurrentVpnConfigProfile(profileId: Long) =
    ProfileManager.get(profileId)
