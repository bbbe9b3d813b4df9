package com.lanvino.common.controller.contacts.local;

import android.net.Uri;
import android.support.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The phone's contacts (Android's contacts provider plus the softphones and extensions the app
 * keeps in ContactsDB).
 */
public interface ContactsApi {

	/**
	 * Emits the changed URI on every change in the contacts provider.
	 */
	@NonNull
	Observable<Uri> getObservable();

	/**
	 * Starts a query for one contact: pick it with byId or byNumber, choose the data to load with
	 * the with* calls, then run it with one of the as* calls.
	 */
	@NonNull
	ContactQuery getContact();

	/**
	 * The number of contacts the contacts list shows.
	 */
	@NonNull
	Single<Integer> count();

	/**
	 * Saves a new contact; emits the new contact's id.
	 */
	@NonNull
	Single<String> createContact(@NonNull Contact contact);

	/**
	 * Replaces the stored data of the contact with the given one's; emits its id.
	 */
	@NonNull
	Single<String> updateContact(@NonNull Contact contact);

	/**
	 * Deletes the contact with its softphones and extension; fails when there is no such contact.
	 */
	@NonNull
	Completable removeContact(@NonNull String contactId);
}
