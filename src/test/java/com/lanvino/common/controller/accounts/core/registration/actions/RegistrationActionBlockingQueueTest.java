/*
 * Checks the ordering of RegistrationActionBlockingQueue. A state change is served before older
 * actions, and the rest come out first in, first out. The state-change-only poll and take skip
 * ordinary actions and leave them queued. The second test puts from a producer thread so that
 * takeStateChange has to block until a StateChange arrives.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class RegistrationActionBlockingQueueTest {

	@Test
	public void stateChangesAreServedBeforeOlderActionsWhichKeepTheirOrder() throws InterruptedException {
		RegistrationActionBlockingQueue<IRegistrationAction> queue = new RegistrationActionBlockingQueue<>();
		queue.put(ERegistrationAction.Create);
		queue.put(ERegistrationAction.Register);
		StateChangeRegistrationAction change = new StateChangeRegistrationAction(Collections.emptyMap());
		queue.put(change);

		assertEquals(3, queue.size());
		// The change was put last but comes out first; Create and Register then keep their
		// insertion order.
		assertSame(change, queue.take());
		assertSame(ERegistrationAction.Create, queue.take());
		assertSame(ERegistrationAction.Register, queue.poll());
		// With a zero timeout on an empty queue, poll returns null rather than waiting.
		assertNull(queue.poll(0, TimeUnit.MILLISECONDS));
	}

	@Test
	public void waitingForAStateChangeLeavesOrdinaryActionsQueued() throws InterruptedException {
		RegistrationActionBlockingQueue<IRegistrationAction> queue = new RegistrationActionBlockingQueue<>();
		queue.put(ERegistrationAction.Unregister);
		// Unregister is not a state change, so the poll times out with null and the queue still
		// holds the action.
		assertNull(queue.pollStateChange(10, TimeUnit.MILLISECONDS));
		assertEquals(1, queue.size());

		// The enum constant StateChange counts as a state change just as
		// StateChangeRegistrationAction does.
		Thread producer = new Thread(() -> queue.put(ERegistrationAction.StateChange));
		producer.start();
		assertSame(ERegistrationAction.StateChange, queue.takeStateChange());
		producer.join();
		assertSame(ERegistrationAction.Unregister, queue.take());
	}
}
