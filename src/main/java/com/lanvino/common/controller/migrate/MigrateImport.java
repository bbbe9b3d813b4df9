package com.lanvino.common.controller.migrate;

/**
 * The import of the user's data from an earlier installation of the app.
 */
public final class MigrateImport {

	public enum EMigrateImportState {
		/** The data was imported; what was read before the import is stale. */
		ImportSuccess
	}

	private MigrateImport() {
	}
}
