package com.lanvino.common.controller.calllog;

import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import kotlin.Unit;

/**
 * The call log of the current settings owner. Lists are newest first; getAll and the unread count
 * emit again whenever the log changes.
 */
public interface CallLogApi {
	/** Emits the ids given to the stored entries. */
	Single<List<Long>> put(CallLogEntity... entities);

	Maybe<CallLogEntity> get(long id);

	Maybe<CallLogEntity> getLast(CallType callType);

	Flowable<List<CallLogEntity>> getAll();

	/** Deletes the entries with these ids. */
	Single<Unit> delete(CallLogEntity... entities);

	Single<Unit> delete(CallType callType);

	Single<Unit> deleteAll();

	/** Marks every entry as seen, which clears the count of unread missed calls. */
	Single<Unit> markAllRead();

	Flowable<Integer> getCountOfUnreadMissedCalls();

	Single<Integer> getCount();

	void destroy();
}
