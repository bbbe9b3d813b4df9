package com.lanvino.common.uireusable.dataprovider;

/**
 * Read access to the items of a list, by position.
 */
public interface ISimpleDataProvider<DataType> {
	int getItemsCount();

	DataType getItemAt(int position);

	/**
	 * Drops the items held.
	 */
	void clean();
}
