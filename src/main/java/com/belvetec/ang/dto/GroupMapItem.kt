/*
 * One group tab: "" for all servers, otherwise a subscription's guid, with its name and the usage
 * text its server reported.
 */
package com.belvetec.ang.dto

data class GroupMapItem(val id: String, val remarks: String, val usageInfo: String?)
