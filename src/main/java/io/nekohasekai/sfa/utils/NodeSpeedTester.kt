/*
 * Measures node latency in one of two ways: timing real TCP connects on a socket passed to
 * VPNService.protectSocket, or drawing a random value from a configured range. testNodesLatency
 * splits the nodes into batches, runs each batch at once on IO and waits for the whole batch. It
 * then hands the results to onNodeTested on Main, in list order, and calls onAllCompleted last.
 * Failures come back as -2 rather than as exceptions.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.random.Random

/**
 * 节点延迟测试工具类。
 *
 * TCP 测试使用 VPNService.protectSocket 保护 socket，
 * 确保连接走 underlying network 而非被 VPN 拦截形成死循环。
 */
object NodeSpeedTester {

    private const val TAG = "NodeSpeedTester"
    /**
     * The attempts are not averaged; tcpConnect keeps only the last successful one.
     */
    private const val TCP_TEST_ATTEMPTS = 2
    private const val CONNECT_TIMEOUT = 3000 // TCP 连接超时 3s

    data class NodeInfo(
        val tag: String,
        val server: String,
        val port: Int,
    )

    data class LatencyResult(
        val tag: String,
        val latency: Int, // -2 = 错误, 其余为延迟 ms
    )

    data class VirtualSpeedTestConfig(
        val start: Int,
        val end: Int,
    )

    /**
     * Returns the last successful elapsed time. For example, attempts of 120 ms and 80 ms give 80,
     * while 120 ms followed by a failure gives 120.
     */
    private suspend fun tcpConnect(server: String, port: Int): Int = withContext(Dispatchers.IO) {
        try {
            val latencies = mutableListOf<Long>()
            repeat(TCP_TEST_ATTEMPTS) {
                try {
                    // The clock starts before the socket is created and protected, so that setup
                    // time is part of the figure.
                    val startTime = System.nanoTime()
                    val socket = Socket()
                    socket.soTimeout = CONNECT_TIMEOUT
                    try {
                        VPNService.protectSocket(socket)
                        socket.connect(
                            InetSocketAddress(server, port),
                            CONNECT_TIMEOUT,
                        )
                        // Integer division truncates to whole milliseconds, so 2.9 ms becomes 2.
                        val elapsed = (System.nanoTime() - startTime) / 1_000_000
                        latencies.add(elapsed)
                    } finally {
                        try {
                            socket.close()
                        } catch (_: Exception) {
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "TCP 连接 $server:$port 第${it + 1}次失败: ${e.message}")
                }
            }
            if (latencies.isEmpty()) {
                Log.w(TAG, "TCP 连接 $server:$port 全部失败")
                -2
            } else {
                latencies.lastOrNull()?.toInt() ?: -2
            }
        } catch (e: Exception) {
            Log.e(TAG, "TCP 连接 $server:$port 异常: ${e.message}")
            -2
        }
    }

    private fun generateVirtualLatency(config: VirtualSpeedTestConfig): Int {
        // Reversed or negative bounds are normalized. For example, start=50 and end=10 give the
        // range 10..50, and start=-5 and end=-1 both clamp to 0, which returns 0.
        val start = minOf(config.start, config.end).coerceAtLeast(0)
        val end = maxOf(config.start, config.end).coerceAtLeast(start)
        // nextInt excludes its upper bound, so end + 1 makes end itself reachable.
        return if (start == end) start else Random.nextInt(start, end + 1)
    }

    /**
     * 测试单个节点的延迟。
     *
     * @param server 服务器地址
     * @param port 服务器端口
     * @param virtualSpeedTestConfig 虚拟测速配置；为空时进行真实测速
     * @return 延迟 (ms)，-2 表示错误
     */
    suspend fun testNodeLatency(
        server: String,
        port: Int,
        virtualSpeedTestConfig: VirtualSpeedTestConfig? = null,
    ): Int = withContext(Dispatchers.IO) {
        // With a virtual config, server and port are ignored and no network call is made.
        if (virtualSpeedTestConfig != null) return@withContext generateVirtualLatency(virtualSpeedTestConfig)
        tcpConnect(server, port)
    }

    /**
     * 并发测试多个节点的延迟。
     *
     * @param nodes 需要测试的节点列表
     * @param virtualSpeedTestConfig 虚拟测速配置；为空时退回真实测速
     * @param onNodeTested 每测完一个节点的回调（在主线程执行）
     * @param onAllCompleted 全部测完的回调（在主线程执行）
     */
    suspend fun testNodesLatency(
        nodes: List<NodeInfo>,
        virtualSpeedTestConfig: VirtualSpeedTestConfig? = null,
        onNodeTested: (LatencyResult) -> Unit,
        onAllCompleted: () -> Unit,
    ) {
        coroutineScope {
            // 控制并发数量，避免同时发起过多 TCP 连接
            val chunks = nodes.chunked(MAX_CONCURRENT_TESTS)
            for (chunk in chunks) {
                val deferreds = chunk.map { node ->
                    async(Dispatchers.IO) {
                        val latency = testNodeLatency(node.server, node.port, virtualSpeedTestConfig)
                        LatencyResult(node.tag, latency)
                    }
                }
                // Callbacks wait until the slowest node in the batch finishes, so results arrive
                // batch by batch.
                val results = deferreds.awaitAll()
                for (result in results) {
                    withContext(Dispatchers.Main) {
                        onNodeTested(result)
                    }
                }
            }
            // Runs after every batch, and runs at once when nodes is empty.
            withContext(Dispatchers.Main) {
                onAllCompleted()
            }
        }
    }

    /**
     * Sets the batch size; for example, 45 nodes run as batches of 20, 20 and 5.
     */
    private const val MAX_CONCURRENT_TESTS = 20
}
