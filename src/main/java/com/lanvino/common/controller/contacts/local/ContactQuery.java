package com.lanvino.common.controller.contacts.local;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.Optional;

import java.util.NoSuchElementException;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Query for one contact, built by chained calls: {@code getContact().byNumber(n).withPhones().asMaybe()}.
 * Names and photo are always loaded; the with* calls add the other data.
 */
public class ContactQuery {

	/** Runs a query; null when no contact matches. */
	interface Loader {
		@Nullable
		Contact load(@NonNull ContactQuery query);
	}

	@NonNull private final Loader mLoader;
	@NonNull private final Observable<?> mChanges;
	@Nullable String id;
	@Nullable String number;
	boolean phones;
	boolean softPhones;
	boolean allData;

	ContactQuery(@NonNull Loader loader, @NonNull Observable<?> changes) {
		mLoader = loader;
		mChanges = changes;
	}

	/** The contact with this contacts-provider id. */
	public ContactQuery byId(@Nullable String contactId) {
		id = contactId;
		return this;
	}

	/** The contact having this phone number, SIP address, softphone or extension (user@domain). */
	public ContactQuery byNumber(@Nullable String phoneNumber) {
		number = phoneNumber;
		return this;
	}

	/** Also loads the phone numbers and the SIP address. */
	public ContactQuery withPhones() {
		phones = true;
		return this;
	}

	/** Also loads the softphones and the SIP extension from ContactsDB. */
	public ContactQuery withSoftPhones() {
		softPhones = true;
		return this;
	}

	/** Loads everything: numbers, softphones, extension, e-mails, company and nickname. */
	public ContactQuery withAllData() {
		phones = true;
		softPhones = true;
		allData = true;
		return this;
	}

	/** Runs the query when subscribed; completes empty when no contact matches. */
	@NonNull
	public Maybe<Contact> asMaybe() {
		return Maybe.fromCallable(() -> mLoader.load(this));
	}

	/** Runs the query when subscribed; gives a missing value when no contact matches. */
	@NonNull
	public Single<Optional<Contact>> asSingle() {
		return asMaybe().map(Optional::strict).toSingle(Optional.missing());
	}

	/**
	 * Emits the contact, then again after each change in the contacts provider; fails with
	 * NoSuchElementException once the contact no longer exists.
	 */
	@NonNull
	public Observable<Contact> asObservable() {
		return mChanges.map(change -> (Object) change).startWith(this).map(change -> {
			Contact contact = mLoader.load(this);
			if (contact == null) {
				throw new NoSuchElementException("No contact for " + (id != null ? id : number));
			}
			return contact;
		});
	}
}
