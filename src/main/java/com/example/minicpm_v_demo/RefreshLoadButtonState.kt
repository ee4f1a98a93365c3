/*
 * Suspending wrapper that lets coroutine code call the activity's updateLoadButtonState.
 */
package com.example.minicpm_v_demo

@Suppress("RedundantSuspendModifier")
suspend fun refreshLoadButtonState(activity: ModelManagerActivity) = with(activity) {
    updateLoadButtonState()
}
