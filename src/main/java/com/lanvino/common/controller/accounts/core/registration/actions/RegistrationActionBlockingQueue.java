/*
 * Keeps two unbounded FIFO deques behind one fair lock. StateChange actions go to their own deque,
 * and take, poll, peek and drainTo serve that deque first, so a state change overtakes ordinary
 * actions queued earlier. Every offer signals mHasAction, which wakes general takers. Only
 * StateChange offers signal mHasStateChangeAction, which wakes takeStateChange and
 * pollStateChange. RegistrationActionThread uses the state-change-only wait while a transition is
 * in progress and the general take otherwise.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation for simple scenario registration queue which should have unlimited capacity. State change actions have the highest priority.
 * Method put will never block, when take blocks when the queue is empty.
 * Method offer always return true, while take method blocks when the queue is empty.
 *
 * @param<E> the type of elements held in this collection
 */
@SuppressWarnings("NullableProblems")
public class RegistrationActionBlockingQueue<E extends IRegistrationAction> extends AbstractQueue<E> implements BlockingQueue<E> {

	/**
	 * Ordinary actions in arrival order; they are served only when mStateChangeActions is empty.
	 */
	private Deque<E> mActions = new ArrayDeque<>();
	private Deque<E> mStateChangeActions = new ArrayDeque<>();

	/**
	 * Fair lock, so waiting threads acquire it roughly in arrival order; it guards both deques and
	 * owns both conditions.
	 */
	private ReentrantLock mLock = new ReentrantLock(true);

	/** Condition for blocking poll operation */
	private Condition mHasAction = mLock.newCondition();
	/**
	 * Signalled only for StateChange offers; pollStateChange and takeStateChange wait on it.
	 */
	private Condition mHasStateChangeAction = mLock.newCondition();

	@Override
	public int size() {
		final ReentrantLock lock = mLock;
		lock.lock();

		try {
			return mActions.size() + mStateChangeActions.size();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(E e) {
		offer(e);
	}

	@Override
	public boolean offer(@NonNull E e) {

		final ReentrantLock lock = mLock;
		lock.lock();

		try {

			// Routing goes by getAction() rather than by concrete class, so any action that
			// reports StateChange joins the priority deque and wakes both kinds of waiter.
			if(e.getAction() == ERegistrationAction.StateChange) {
				mStateChangeActions.offer(e);
				mHasStateChangeAction.signal();
			} else {
				mActions.offer(e);
			}

			/* Release one waiting thread for an action which is currently waiting in take() */
			mHasAction.signal();

		} finally {
			lock.unlock();
		}

		return true;
	}

	@Override
	public boolean offer(E e, long timeout, @NonNull TimeUnit unit) {
		return offer(e);
	}

	@Override
	public E poll() {
		final ReentrantLock lock = mLock;
		lock.lock();

		try {
			return pollInternal();
		} finally {
			lock.unlock();
		}
	}

	private E pollInternal() {
		// Priority rule shared by poll, take and drainTo: the state-change deque is emptied first,
		// and null comes back only when both deques are empty.
		if(! mStateChangeActions.isEmpty()) {
			return mStateChangeActions.poll();
		} else {
			return mActions.poll();
		}
	}

	@Override
	public E poll(long timeout, @NonNull TimeUnit unit) throws InterruptedException {

		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = mLock;

		lock.lockInterruptibly();

		try {

			for (;;) {
				E x = pollInternal();
				if (x != null) {
					return x;
				}

				if (nanos <= 0) {
					return null;
				}

				// awaitNanos returns the time left, so an early or stolen wake-up loops back with
				// a smaller budget; for example, a 6 s wait woken after 2 s resumes with about 4
				// s.
				nanos = mHasAction.awaitNanos(nanos);
			}

		} finally {
			lock.unlock();
		}
	}

	@NonNull
	@Override
	public E take() throws InterruptedException {
		final ReentrantLock lock = mLock;

		lock.lockInterruptibly();
		try {

			for (;;) {

				E x = pollInternal();

				if (x != null) {
					return x;
				} else {
					// await releases the lock while waiting; any offer signals this condition.
					mHasAction.await();
				}
			}

		} finally {
			lock.unlock();
		}
	}

	public E pollStateChange(long timeout, @NonNull TimeUnit unit) throws InterruptedException {

		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = mLock;

		lock.lockInterruptibly();
		try {

			for (;;) {
				// Ordinary actions are left queued here, and this wait is woken only by a
				// StateChange offer.
				IRegistrationAction x = mStateChangeActions.poll();
				if (x != null) {
					return (E)x;
				}

				if (nanos <= 0) {
					return null;
				}

				nanos = mHasStateChangeAction.awaitNanos(nanos);
			}

		} finally {
			lock.unlock();
		}
	}

	public E takeStateChange() throws InterruptedException {
		final ReentrantLock lock = mLock;
		lock.lockInterruptibly();

		try {

			for (;;) {
				IRegistrationAction x = mStateChangeActions.poll();
				if (x != null) {
					return (E)x;
				} else {
					mHasStateChangeAction.await();
				}
			}

		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		final ReentrantLock lock = mLock;
		lock.lock();

		try {
			// Uses the same priority as pollInternal, so peek shows the element that the next poll
			// or take would return.
			if(! mStateChangeActions.isEmpty()) {
				return mStateChangeActions.peek();
			} else {
				return mActions.peek();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(@NonNull Collection<? super E> c) {

		// Draining the queue into itself is rejected, as the BlockingQueue contract requires.
		if (c == this) {
            throw new IllegalArgumentException();
		}

		final ReentrantLock lock = mLock;

		lock.lock();
		try {

			int n = 0;
			E e;
			while ( (e = pollInternal()) != null) {
				c.add(e);
				++n;
			}

			return n;

		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(@NonNull Collection<? super E> c, int maxElements) {

		if (c == this) {
            throw new IllegalArgumentException();
		}

		// A non-positive limit moves nothing and returns without taking the lock.
		if (maxElements <= 0) {
            return 0;
		}

		final ReentrantLock lock = mLock;

		lock.lock();
		try {

			int n = 0;
			E e;
			// n is checked before polling, so no element is removed past the limit; with a limit
			// of 2 and 3 queued, one stays behind.
			while (n < maxElements && (e = pollInternal()) != null) {
				c.add(e);
				++n;
			}

			return n;

		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {

		final ReentrantLock lock = mLock;

		lock.lock();
		try {
			return mStateChangeActions.contains(o) || mActions.contains(o);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {

		final ReentrantLock lock = mLock;

		lock.lock();
		try {
			// Removes at most one match, checking the state-change deque first.
			return mStateChangeActions.remove(o) || mActions.remove(o);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean removeAll(@NonNull Collection<?> c) {

		final ReentrantLock lock = mLock;
		lock.lock();
		try {

			boolean result = mStateChangeActions.removeAll(c);
			// The removeAll call sits left of the ||, so mActions is always processed even when
			// the first deque already changed.
			result = mActions.removeAll(c) || result;

			return result;

		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {

		final ReentrantLock lock = mLock;
		lock.lock();

		try {

			mStateChangeActions.clear();
			mActions.clear();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Iteration is not supported.
	 *
	 * @return always null
	 */
	@NonNull
	@Override
	public Iterator<E> iterator() {
		return null;
	}

	@Override
	public int remainingCapacity() {
		// Reports the largest int because neither deque has a bound.
		return Integer.MAX_VALUE;
	}
}
