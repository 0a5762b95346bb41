/*
 * Reports whether a network with the INTERNET capability exists, either as a one-off query or as a
 * cold Flow. isAvailable reads the active network's capabilities once. flow registers a
 * NetworkCallback that emits on every gain or loss, then emits an isAvailable snapshot right after
 * registering. If the service is missing or registration throws, flow emits one value and stays
 * open until the collector cancels.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * 监听「是否有 online 网络」。
 * —— 不用 `NET_CAPABILITY_VALIDATED` 判联网，只看 INTERNET 能力。
 * —— 查询异常时按「联网」处理；拿不到 ConnectivityManager 时同样按「联网」处理。
 */
object NetworkMonitor {
    /** 一次性查询当前是否有网络。需传入 Android Context（ApplicationContext 即可）。 */
    fun isAvailable(context: Context): Boolean = runCatching {
        // A missing service, no active network or no capabilities return false from the lambda.
        // Only a thrown exception reaches the true default of getOrDefault.
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return@runCatching false
        val network = cm.activeNetwork ?: return@runCatching false
        val capabilities = cm.getNetworkCapabilities(network) ?: return@runCatching false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)

    /** 持续订阅：网络可用性变化时发射新值。 */
    fun flow(context: Context): Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: run {
            trySend(true)
            // callbackFlow fails if its block finishes without awaitClose, so the flow is parked
            // here after its single true.
            awaitClose { }
            return@callbackFlow
        }
        // Networks that currently meet the request; losing one stays online while another remains.
        val networks = mutableSetOf<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { networks += network; trySend(true) }
            override fun onLost(network: Network) { networks -= network; trySend(networks.isNotEmpty()) }
        }
        val registered = runCatching {
            // 不用 VALIDATED：只勾 INTERNET 能力
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, callback)
        }.isSuccess
        if (!registered) {
            // Registration failed, so only this snapshot is ever emitted and later changes are not
            // observed.
            trySend(isAvailable(context))
            awaitClose { }
            return@callbackFlow
        }
        // 初始状态兜底（注册后立即发一次现状）
        trySend(isAvailable(context))
        // Each collector registers its own callback, and cancelling the collection unregisters it.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }
}
