package io.ixvabex.shield.util

/** EventBus event: the membership may have changed (payment, push, logout); screens refresh the account. */
class PaymentSuccessEvent
