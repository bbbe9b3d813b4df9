package com.lanvino.common.controller.accounts.core;

/**
 * Asked whether the app is licensed; accounts of an unlicensed app are read again before they
 * register, and storage consults it when it reads them.
 */
public interface ILicenseChecker {
    boolean isLicensed();
}
