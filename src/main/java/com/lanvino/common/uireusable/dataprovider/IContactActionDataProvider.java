package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.buddy.BuddyAvailability;

import java.util.ArrayList;

/**
 * Contact list provider that adds text and availability filtering, IM key building, deletion
 * checks and an alphabet index to simple data access.
 */
public interface IContactActionDataProvider<DataType> extends ISimpleDataProvider<DataType>, ISimpleActionDataProvider {


	/**
	 * Induce the data provider to filter the data set.
	 *
	 * @param filterQuery text query to filter by
	 */
	void filterDataProvider(CharSequence filterQuery);

	/**
	 * Start loading the data set.
	 */
	void initializeLoadingData();

	/**
	 * Build the key to use when sending an IM to the contact at the given position.
	 *
	 * @param contactPosition position indicator
	 */
	@NonNull
	String makeKeyForSendIm(int contactPosition);

	/**
	 * Check whether IM is available for the contact at the given position.
	 *
	 * @param position contact position into data provider
	 */
	boolean checkIMAvailableForContact(int position);

	/**
	 * @param position item position into data provider
	 * @return true if the item at the given position can be deleted.
	 */
	boolean canDeleteActiveItem(int position);


	/**
	 * Induce the data provider to filter the data set.
	 *
	 * @param buddyAvailability availability to filter by
	 */
	void filterDataProvider(BuddyAvailability buddyAvailability);


	/**
	 * Retrieve the cached list of alphabet in character form
	 *
	 * @return An array of Strings that represent each alphabet character
	 */
	String[] getAlphabetStrings();

	/**
	 * Retrieve cached list of positions for every alphabet character
	 * @return Array of positions relative to the passed sorted list of objects
	 */
	ArrayList<Integer> getAlphabetPositions();



	/**
	 * Listener is held weakly, so callers must keep their own strong reference for it to keep
	 * receiving events.
	 */
	void attachWeakListenerV2(@NonNull IExtendedFilterableDataProvider listener);

	void detachWeakListenerV2(@NonNull IExtendedFilterableDataProvider listener);

}
