package com.lanvino.common.util.im;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The participants of a conversation, one per buddy key, in the order they were added. Its serialized
 * form is the sorted keys joined by "$" (as BuddyKeyUtils.getStringFromBuddyKeys writes them).
 */
public class ParticipantsSet extends AbstractSet<Participant> {

	private final Map<String, Participant> mByKey = new LinkedHashMap<>();

	public ParticipantsSet() {
	}

	public ParticipantsSet(ParticipantsSet other) {
		mByKey.putAll(other.mByKey);
	}

	/** Parses a serialized set; an empty string gives an empty set. */
	public ParticipantsSet(String serializedKeys) {
		if (!TextUtils.isEmpty(serializedKeys))
			for (String key : serializedKeys.split("\\$"))
				add(new Participant(key));
	}

	@Override
	public boolean add(Participant participant) {
		if (mByKey.containsKey(participant.getKey()))
			return false;
		mByKey.put(participant.getKey(), participant);
		return true;
	}

	@Override
	public Iterator<Participant> iterator() {
		return mByKey.values().iterator();
	}

	@Override
	public int size() {
		return mByKey.size();
	}

	public List<Participant> getList() {
		return new ArrayList<>(mByKey.values());
	}

	@Nullable
	public Participant getFirst() {
		return mByKey.isEmpty() ? null : mByKey.values().iterator().next();
	}

	@Nullable
	public String getFirstParticipantKey() {
		return mByKey.isEmpty() ? null : mByKey.keySet().iterator().next();
	}

	public boolean containtsBuddyKey(String buddyKey) {
		return mByKey.containsKey(buddyKey);
	}

	public Set<String> getSetOfBuddyKeys() {
		return new LinkedHashSet<>(mByKey.keySet());
	}

	public String getSerializedParticipantKeys() {
		List<String> keys = new ArrayList<>(mByKey.keySet());
		Collections.sort(keys);
		return TextUtils.join("$", keys);
	}

	/** The participants' names, comma separated, for a conversation's title. */
	public String getParticipantsString() {
		List<String> names = new ArrayList<>();
		for (Participant p : mByKey.values())
			names.add(p.getName());
		return TextUtils.join(", ", names);
	}

	/** The participants' addresses, comma separated, for a group's title. */
	public String getShortParticipantList(Context context) {
		List<String> addresses = new ArrayList<>();
		for (Participant p : mByKey.values())
			addresses.add(p.getRemoteAddress() != null ? p.getRemoteAddress() : p.getKey());
		return TextUtils.join(", ", addresses);
	}
}
