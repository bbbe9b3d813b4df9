/*
 * Lets observers hear each change in the state of the data import.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IMigrateCtrlObserver extends IRealCtrlObserver {
	void onImportStateChanged(MigrateImport.EMigrateImportState state);
}
