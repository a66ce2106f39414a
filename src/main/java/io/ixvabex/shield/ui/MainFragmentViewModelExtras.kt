/*
 * Supplies CreationExtras for a ViewModel. A caller-given producer wins; otherwise the lazily
 * resolved owner's default extras are used, or CreationExtras.Empty if it has no defaults.
 */
package io.ixvabex.shield.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * MainFragment 的 ViewModel Extras 提供逻辑
 */
class MainFragmentViewModelExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        extrasProducer?.invoke()?.let { return it }
        // The lazy owner is read only here, so it is resolved when extras are requested rather
        // than at construction.
        val owner = ownerDelegate.value
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
