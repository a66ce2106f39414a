package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback

// 把 initIPJob 取到的地址存入 Utils.ip；"-1" 不覆盖已有值
fun initIpCallback(): PostCallback = PostCallback { result ->
    if (!result.isNullOrEmpty() && result != "-1") Utils.ip = result
}
