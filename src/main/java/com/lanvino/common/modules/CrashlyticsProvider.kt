/*
 * Each invocation returns a new CrashlyticsImpl, typed as its ICrashlytics interface.
 */
package com.lanvino.common.modules

import com.lanvino.common.crashlytics.CrashlyticsImpl
import com.lanvino.common.crashlytics.ICrashlytics

internal object CrashlyticsProvider : () -> ICrashlytics {
    override fun invoke(): ICrashlytics = CrashlyticsImpl()
}
