/*
 * Chooses the ViewModelProvider.Factory. It uses the lazily resolved owner's default factory when
 * the owner provides one, and otherwise falls back to the fragment's own default factory.
 */
package io.ixvabex.shield.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * MainFragment 的 ViewModel Provider Factory 提供逻辑
 */
class MainFragmentViewModelFactory(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The owner is resolved on each invoke, so the lazy delegate is untouched until a factory
        // is actually requested.
        val owner = ownerDelegate.value
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
