package com.lanvino.common.uireusable.datatypes;

/**
 * Marks an item that can be picked as a chip in a recipients field.
 */
public interface IdentifiableChipEntry {
}
