/*
 * While the membership is active, this uploads node data on an IO coroutine and reposts itself on
 * the fragment's handler. If the membership has lapsed, it hands off to the fragment and stops
 * rescheduling.
 */
package io.ixvabex.shield.ui

import androidx.lifecycle.lifecycleScope
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 会员监控：定期检查会员是否仍然有效并上传节点数据
 * 如果会员已过期，则交由 fragment 处理并停止检查
 */
class MembershipWatchdog(private val fragment: MainFragment) : Runnable {
    override fun run() {
        val membershipActive = Utils.isMembershipActive()
        if (!membershipActive) {
            fragment.onMembershipExpiredWhileConnected()
            // Returning here skips both the upload and the repost, ending the check loop.
            return
        }
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            Requests.uploadNodeData(fragment.requireActivity(), fragment.host)
        }
        // 继续检查
        if (fragment.mainViewModel.isRunning.value == true) {
            // Rechecks every 20000 ms, and only while isRunning is true.
            fragment.handler.postDelayed(this, 20000)
        }
    }
}
