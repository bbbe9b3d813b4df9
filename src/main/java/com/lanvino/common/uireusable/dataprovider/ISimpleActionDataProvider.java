package com.lanvino.common.uireusable.dataprovider;

/**
 * Action for providers that support removing an item by its position.
 */
public interface ISimpleActionDataProvider {

	/**
	 * @param activePosition position of the item to remove.
	 */
	void removeActiveItem(int activePosition);
}
