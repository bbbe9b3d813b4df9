package com.lanvino.common.uireusable.dataprovider;

/**
 * A data provider listener that also hears about single items changing, going or coming.
 */
public interface IExtendedFilterableDataProvider extends IFilterableDataProvider.DataProviderListener {
	void updatedItem(Integer position);

	void removedItem(Integer position);

	void addedItem();
}
