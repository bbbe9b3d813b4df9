/*
 * Shutdown callback for CallLogApiImpl, used by CallLogApiProvider, which calls destroy on the
 * instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallLogApiImpl

internal object CallLogApiShutdown : (CallLogApiImpl) -> Unit {
    override fun invoke(callLogApi: CallLogApiImpl) = callLogApi.destroy()
}
