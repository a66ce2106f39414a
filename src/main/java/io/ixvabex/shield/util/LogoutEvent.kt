package io.ixvabex.shield.util

/** EventBus event: the gate logged this device out and the device account is in use again. */
class LogoutEvent
