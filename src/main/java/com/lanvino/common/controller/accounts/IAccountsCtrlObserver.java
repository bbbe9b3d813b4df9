package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;

/**
 * @deprecated
 * Use subsets of this interface.
 */
@Deprecated
public interface IAccountsCtrlObserver
        extends IAccountsChangeObserver,
                IAccountsStateObserver,
                IRealCtrlObserver
{}
