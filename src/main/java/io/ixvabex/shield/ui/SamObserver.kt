/*
 * Wraps a lambda as an Observer that forwards each change to it.
 */
package io.ixvabex.shield.ui

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

class SamObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
	override fun onChanged(value: Any?) {
		function.invoke(value)
	}
	
	/**
	 * Equality and hash code follow the wrapped function, so two wrappers of one lambda compare
	 * equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (other is Observer<*> && other is FunctionAdapter) {
			return functionDelegate == other.functionDelegate
		}
		return false
	}
	
	override fun getFunctionDelegate(): Function<*> = function
	
	override fun hashCode() = functionDelegate.hashCode()
}
