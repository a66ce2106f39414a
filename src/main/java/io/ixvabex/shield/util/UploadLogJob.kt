/*
 * The callback runs directly on the calling coroutine's thread, before this function returns.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback

/**
 * Makes no request; always reports "-1", the failure value used elsewhere.
 */
suspend fun uploadLogJob(postCallback: PostCallback) {
    postCallback.onPostComplete("-1")
}
