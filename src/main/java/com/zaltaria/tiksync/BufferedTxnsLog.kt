/*
 * Builds, only when invoked, a log message with the outgoing byte count read from the shared
 * holder.
 */
package com.zaltaria.tiksync

import kotlin.jvm.internal.Ref

private class BufferedTxnsLog(val totalBytesToUpload: Ref.LongRef) : Function0<String> {
    override fun invoke(): String {
        return "there are txns to buffer in the outgoing file (numbytes: ${totalBytesToUpload.element})"
    }
}
