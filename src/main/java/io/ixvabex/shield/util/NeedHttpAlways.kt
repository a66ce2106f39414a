/*
 * Answers unconditionally that an HTTP fetch is needed, taking no input.
 */
package io.ixvabex.shield.util

private fun needHttpAlways() = true
