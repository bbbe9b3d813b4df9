package com.lanvino.common.controller.migrate;

/**
 * Actions of the migration controller.
 */
public interface IMigrateCtrlActions {
}
