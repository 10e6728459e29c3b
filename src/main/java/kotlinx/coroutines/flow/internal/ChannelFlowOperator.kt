/*
 * Collects an upstream flow for operator subclasses, either directly in the caller or through
 * ChannelFlow's channel machinery. Subclasses supply flowCollect. collect chooses the path from
 * capacity and context. collectTo feeds flowCollect into a producer scope, so the channel path
 * reuses the same logic.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.JvmField
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast-path when no channel is needed
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val context = coroutineContext
            val newContext = context + this.context
            // Adding this.context changed nothing, so collect directly in the caller's context.
            if (newContext == context) return flowCollect(collector)
            // Only non-dispatcher elements differ, so switch context in place without
            // redispatching.
            if (newContext[ContinuationInterceptor] == context[ContinuationInterceptor])
                return withContextUndispatched(newContext, collector.withUndispatchedContextCollector(coroutineContext)) {
                    flowCollect(it)
                }
        }
        // slow-path does not care about the context of the caller
        super.collect(collector)
    }

    @Suppress("CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    public override fun toString(): String = "$flow -> ${super.toString()}"
}
