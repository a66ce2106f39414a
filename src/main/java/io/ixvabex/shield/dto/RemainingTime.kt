package io.ixvabex.shield.dto

/** Membership time left as a number and its unit, e.g. "3" + "天"; value "会员已过期" once lapsed. */
data class RemainingTime(val value: String, val unit: String)
