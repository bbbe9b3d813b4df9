package com.lanvino.common.uireusable.datatypes;

/**
 * Marks a person item that carries the detail a search query matched, shown under the name.
 */
public interface IQueryPersonItem {
}
