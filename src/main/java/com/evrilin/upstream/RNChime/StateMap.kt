/*
 * Tracks one UserState per attendee id and exports them to React Native. Updates apply a mapper to
 * the stored state, or to a fresh one built from the external user id. getSnapshot first purges
 * users dropped over ten seconds ago, then hides bots and orders the rest.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

class StateMap(private val stateMap: MutableMap<String, UserState> = mutableMapOf<String, UserState>()) {
  private fun getUserState(attendee: AttendeeInfo): UserState {
    // The default is built on every call but is stored only when updateUserState writes the mapped
    // result.
    return stateMap.getOrDefault(
      attendee.attendeeId,
      UserState(
        attendee.attendeeId,
        attendee.externalUserId.replace("user:", "").replace("bot:", ""), // strip the user/bot prefix from the external user id
        attendee.externalUserId.startsWith("bot:")
      )
    )
  }

  fun getUserState(attendeeId: String): UserState? {
    return stateMap[attendeeId]
  }

  fun setUserState(attendeeId: String, state: UserState) {
    stateMap[attendeeId] = state
  }

  fun updateUserState(attendee: AttendeeInfo, mapper: (UserState) -> UserState) {
    val state = mapper(getUserState(attendee))

    stateMap[state.chimeId] = state
  }

  fun removeUserState(attendee: AttendeeInfo) {
    stateMap.remove(attendee.attendeeId)
  }

  private fun removeDroppedUsers() {
    stateMap.entries.removeAll { entry ->
      entry.value.shouldRemoveDropped()
    }
  }

  fun getSnapshot(): WritableArray {
    removeDroppedUsers()

    // The sorts are stable, so the last one is the primary key. After the reversal, self comes
    // first, then the host, then active users before dropped ones.
    val userStates =
      stateMap.values
          .filter { u -> !u.bot }
          .sortedBy { !it.dropped }
          .sortedBy { it.upstreamId == RNChimeSharedState.sharedState.currentConnection?.hostUpstreamId }
          .sortedBy { it.upstreamId == RNChimeSharedState.sharedState.currentConnection?.selfUpstreamId }
          .reversed()
          .map { u -> u.toWritableNativeMap() }

    return Arguments.makeNativeArray(userStates)
  }

  fun reset() {
    stateMap.clear()
  }
}
