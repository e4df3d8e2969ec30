/*
 * Turns each emitted page index into a group-selection action for the group at that index.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.State
import com.belvetec.ang.dto.GroupMapItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Selects the group at each emitted index of the latest group list,
 * ignoring indices that are out of range.
 */
private class GroupSelectCollector(
    private val onAction: (MainAction) -> Unit,
    private val latestGroupsState: State<List<GroupMapItem>>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The state is read on every emit, so each index applies to the newest list.
        val updatedGroups = latestGroupsState.value
        // With three groups, index 3 or -1 gives null, and so does a group with a null id, so no
        // action is sent.
        val groupId = updatedGroups.getOrNull(value)?.id
        if (groupId != null) {
            onAction(MainAction.SelectTab(groupId))
        }
    }
}
