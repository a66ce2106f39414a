package io.ixvabex.shield.util

/** Sticky EventBus event: reconnect with the line now stored in select_server. */
class RestartConnect
