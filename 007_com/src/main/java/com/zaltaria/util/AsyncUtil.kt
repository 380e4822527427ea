/*
 * Adds a one-argument dispatch that uses the dispatcher itself as the coroutine context.
 */
package com.zaltaria.util

import kotlinx.coroutines.CoroutineDispatcher

@Suppress("NAMED_ARGUMENTS_NOT_ALLOWED", "NON_PUBLIC_CALL_FROM_PUBLIC_INLINE", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
inline fun CoroutineDispatcher.dispatch(block: Runnable) {
    return dispatch(this, block)
}
