/*
 * A stored server with its guid and the delay of its last test in milliseconds (-1 when it failed,
 * null when it was never tested).
 */
package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.ProfileItem

data class ServersCache(val guid: String, val profile: ProfileItem, val testDelay: Long?)
