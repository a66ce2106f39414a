/*
 * Being a fun interface, it lets Kotlin callers pass a lambda.
 */
package io.ixvabex.shield.handler

/** Receives the reply text of a Requests call; null when there is none. */
fun interface PostCallback {
    fun onPostComplete(result: String?)
}
