package com.lanvino.common.controller.accounts_old;

/**
 * What a change of the legacy accounts table touched, as told to its observers.
 */
public class AccountsChangeInfo {
}
