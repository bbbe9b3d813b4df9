/*
 * Runs one account's registration as a hierarchical state chart: a tree of states with entry and
 * exit actions, and a flat list of transitions searched from the current state outward. The
 * constructor registers the chart with the RegManager, builds the tree and the table, and starts
 * in Unregistered. login and logout come from the app, and the SDK handlers turn each numeric
 * status into an event. All of these go through dispatch, which picks a transition and lets go run
 * the exit and entry actions under the chart's lock. abort skips the events and drops straight
 * back to Unregistered.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.actions.ActiveEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.ActiveExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedRetryRefreshEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedRetryRefreshExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteringEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedWaitingEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedWaitingExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.RegisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.RegisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRefreshingEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRefreshingExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRegisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRegisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToRegisterEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToRegisterExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToUnregisterEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToUnregisterExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteringSdkEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteringSdkExitAction;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusFailedEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRefreshingEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRegisteredEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRegisteringEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusUnregisteredEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusUnregisteringEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusWaitingToRegisterEvent;
import com.lanvino.common.controller.accounts_old.registration.events.BaseAccountStatusEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LoginEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LogoutEvent;
import com.lanvino.common.controller.accounts_old.registration.guard.ValidConnection;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.accounts_old.registration.param.SipEventWrapper;
import com.lanvino.common.controller.accounts_old.registration.param.XmppEventWrapper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Event;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.IGuard;
import com.lanvino.common.util.statecharts.Parameter;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration state chart of one legacy account. Login (on a usable network) makes and turns
 * on the SDK account; the SDK's status events then move it between the registered and failed
 * states, logout turns it off again. Each status change is told to the observer.
 * <pre>
 * Unregistered --login[valid connection]--> Active.TryingToRegister
 * Active: TryingToRegister, Registered{SuccessRegistered, SuccessRefreshing},
 *         Failed{FailedWaiting, FailedRetryRefresh, FailedUnregistered, FailedUnregistering}
 * Active --logout--> TryingToUnregister --> UnregisteringSdk --> Unregistered
 * </pre>
 */
public class RegStatechartBase implements IRegCtrlActions {

	private static final String TAG = RegStatechartBase.class.getSimpleName();

	/**
	 * A node in the state tree. parent is null for top-level states; initial, when set, is the
	 * child entered after this state is entered as a target.
	 */
	private static final class State {
		final String name;
		final State parent;
		final IAction entry;
		final IAction exit;
		State initial;

		State(String name, State parent, IAction entry, IAction exit) {
			this.name = name;
			this.parent = parent;
			this.entry = entry;
			this.exit = exit;
		}

		/**
		 * True when this state is the given one or lies anywhere inside it, found by walking the
		 * parent chain; e.g. SuccessRegistered.isIn(Active) holds through Registered.
		 */
		boolean isIn(State state) {
			for (State s = this; s != null; s = s.parent) {
				if (s == state) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One row of the table: in the from state, or in any state inside it, the event leads to the
	 * target when the optional guard passes.
	 */
	private static final class Transition {
		final State from;
		final Event event;
		final IGuard guard;
		final State to;

		Transition(State from, Event event, IGuard guard, State to) {
			this.from = from;
			this.event = event;
			this.guard = guard;
			this.to = to;
		}
	}

	private final RegContext mRegContext;
	private final IRegStatusObserver mObserver;
	private final List<Transition> mTransitions = new ArrayList<>();
	private final State mUnregistered;
	/**
	 * The innermost state the chart is in; after go it is always a state with no initial child.
	 */
	private State mCurrent;

	public RegStatechartBase(@NonNull Context context, @NonNull RegContext regContext, @NonNull IRegStatusObserver observer) {
		mRegContext = regContext;
		mObserver = observer;
		// Registered before any SDK account exists, so RegManager can attach this chart's handlers
		// when it creates them. The handler fields are set before this constructor body runs, even
		// though they are declared below.
		regContext.getRegManager().setStatechart(regContext.getAccount(), this);

		mUnregistered = new State("Unregistered", null, new UnregisteredEntryAction(this), new UnregisteredExitAction());
		State active = new State("Active", null, new ActiveEntryAction(), new ActiveExitAction());
		State trying = new State("TryingToRegister", active, new TryingToRegisterEntryAction(this), new TryingToRegisterExitAction());
		State registered = new State("Registered", active, new RegisteredEntryAction(), new RegisteredExitAction());
		State successRegistered = new State("SuccessRegistered", registered, new SuccessRegisteredEntryAction(this), new SuccessRegisteredExitAction());
		State successRefreshing = new State("SuccessRefreshing", registered, new SuccessRefreshingEntryAction(), new SuccessRefreshingExitAction());
		State failed = new State("Failed", active, new FailedEntryAction(), new FailedExitAction());
		State failedWaiting = new State("FailedWaiting", failed, new FailedWaitingEntryAction(this), new FailedWaitingExitAction());
		State failedRetryRefresh = new State("FailedRetryRefresh", failed, new FailedRetryRefreshEntryAction(this), new FailedRetryRefreshExitAction());
		State failedUnregistered = new State("FailedUnregistered", failed, new FailedUnregisteredEntryAction(context, this), new FailedUnregisteredExitAction());
		State failedUnregistering = new State("FailedUnregistering", failed, new FailedUnregisteringEntryAction(context, this), null);
		State tryingToUnregister = new State("TryingToUnregister", null, new TryingToUnregisterEntryAction(), new TryingToUnregisterExitAction());
		State unregisteringSdk = new State("UnregisteringSdk", null, new UnregisteringSdkEntryAction(), new UnregisteringSdkExitAction());
		// No row below targets Active, Registered or Failed, so these initial links are followed
		// only if such a target is added.
		active.initial = trying;
		registered.initial = successRegistered;
		failed.initial = failedWaiting;

		// Read once here: cellular use passes only when both the global Allow3gCall setting and
		// the account's own flag allow it, and a later change of either does not reach this
		// chart's guard.
		boolean allowCell = regContext.getRegManager().getSettings().getBool(ESetting.Allow3gCall)
				&& regContext.getAccount().getAllow3gCallAcc(context);
		// Login is the only way out of Unregistered, and only when ValidConnection passes.
		add(mUnregistered, new LoginEvent(BaseAccountStatusEvent.LOGIN_EVENT_CODE), new ValidConnection(allowCell), trying);

		// These numbers match the status values the handlers below map to each event class: 1
		// registered, 3 unregistered, 4 registering, 5 waiting to register, 6 unregistering, 7
		// refreshing. Any other value becomes a failed event.
		add(trying, new AccountStatusRegisteredEvent(1), null, successRegistered);
		add(successRegistered, new AccountStatusRefreshingEvent(7), null, successRefreshing);
		add(successRefreshing, new AccountStatusRegisteredEvent(1), null, successRegistered);
		add(failedWaiting, new AccountStatusRegisteringEvent(4), null, failedRetryRefresh);
		add(failedWaiting, new AccountStatusRefreshingEvent(7), null, failedRetryRefresh);
		add(failedUnregistered, new AccountStatusRegisteringEvent(4), null, failedRetryRefresh);
		add(failedRetryRefresh, new AccountStatusRegisteredEvent(1), null, successRegistered);
		add(failedUnregistering, new AccountStatusUnregisteredEvent(3), null, failedUnregistered);
		// Rows from Active apply in any state inside it that has no matching row of its own. For
		// example, a failed event in SuccessRefreshing falls through Registered to Active and
		// leads to FailedUnregistered.
		add(active, new AccountStatusFailedEvent(2), null, failedUnregistered);
		add(active, new AccountStatusWaitingToRegisterEvent(5), null, failedWaiting);
		add(active, new AccountStatusUnregisteredEvent(3), null, failedUnregistered);
		add(active, new AccountStatusUnregisteringEvent(6), null, failedUnregistering);
		// Logout works from anywhere inside Active; in TryingToUnregister, UnregisteringSdk or
		// Unregistered it matches nothing and is dropped.
		add(active, new LogoutEvent(BaseAccountStatusEvent.LOGOUT_EVENT_CODE), null, tryingToUnregister);

		// These states sit outside Active, so any SDK event other than these rows is dropped while
		// logging out.
		add(tryingToUnregister, new AccountStatusUnregisteringEvent(6), null, unregisteringSdk);
		add(tryingToUnregister, new AccountStatusUnregisteredEvent(3), null, mUnregistered);
		add(tryingToUnregister, new AccountStatusFailedEvent(2), null, mUnregistered);
		add(unregisteringSdk, new AccountStatusUnregisteredEvent(3), null, mUnregistered);
		add(unregisteringSdk, new AccountStatusFailedEvent(2), null, mUnregistered);

		mCurrent = mUnregistered;
	}

	private void add(State from, Event event, IGuard guard, State to) {
		mTransitions.add(new Transition(from, event, guard, to));
	}

	/**
	 * Tells the observer of a new status of the account.
	 */
	public void fireStatusChange(EAccountStatus status, int sdkStatus, int reason, int code, String text) {
		// reason is only logged; the observer gets the SDK status, code and text.
		Log.d(TAG, "status " + status + " (sdk " + sdkStatus + ", reason " + reason + ", " + code + " " + text + ")");
		mObserver.onRegStatusChanged(mRegContext.getAccount(), status, new IRegStatusObserver.SdkRegInfo(sdkStatus, code, text));
	}

	@Override
	public boolean login(INetworkObserver.ENetworkType networkType) {
		// Returns false when the chart is outside Unregistered or the guard rejects the
		// connection. The parameter carries the network type with the login code.
		return dispatch(new LoginEvent(BaseAccountStatusEvent.LOGIN_EVENT_CODE),
				new EventWrapperParam(networkType, BaseAccountStatusEvent.LOGIN_EVENT_CODE, 0, 0, ""));
	}

	@Override
	public void logout() {
		// Passes no parameter, so the actions run by this transition receive null.
		dispatch(new LogoutEvent(BaseAccountStatusEvent.LOGOUT_EVENT_CODE), null);
	}

	@Override
	public synchronized void abort() {
		// Does nothing when already Unregistered. Otherwise it turns the SDK accounts off itself
		// and moves to Unregistered without waiting for their events, running every current
		// state's exit action and Unregistered's entry action with a null parameter. It holds the
		// same lock as dispatch.
		if (mCurrent != mUnregistered) {
			mRegContext.getRegManager().disableAccountSdk(mRegContext.getAccount());
			go(mUnregistered, null);
		}
	}

	SipAccountHandler getSipAccountHandler() {
		return mSipAccountHandler;
	}

	XmppAccountHandler getXmppAccountHandler() {
		return mXmppAccountHandler;
	}

	/**
	 * Takes the first transition that the event fires from the current state or one that holds it
	 * (the innermost first) and whose guard passes.
	 * @return whether a transition was taken
	 */
	private synchronized boolean dispatch(Event event, Parameter parameter) {
		// All transitions of a state are tried, in the order they were added, before moving to its
		// parent. The first whose event matches and whose guard is absent or passes wins.
		for (State state = mCurrent; state != null; state = state.parent) {
			for (Transition transition : mTransitions) {
				if (transition.from == state && transition.event.equals(event, mRegContext, parameter)
						&& (transition.guard == null || transition.guard.check(mRegContext, parameter))) {
					go(transition.to, parameter);
					return true;
				}
			}
		}
		// An unmatched event changes nothing; e.g. a refreshing status in TryingToRegister has no
		// row there or in Active and ends here.
		Log.d(TAG, "no transition for " + event + " in " + mCurrent.name);
		return false;
	}

	/**
	 * Leaves the states up to the one that holds the target too, then enters down to the target
	 * and its initial states.
	 */
	private void go(State target, Parameter parameter) {
		// Exit actions run innermost first, climbing until a state that also holds the target, or
		// past the top. For SuccessRegistered to FailedUnregistered, SuccessRegistered and
		// Registered exit and the climb stops at Active, which is not exited.
		State common = mCurrent;
		while (common != null && !target.isIn(common)) {
			if (common.exit != null) {
				common.exit.execute(mRegContext, parameter);
			}
			common = common.parent;
		}
		// Entry runs outermost first, from just below the common state down to the target: Failed
		// then FailedUnregistered in that example. From Unregistered to TryingToRegister the climb
		// ends at null, so Active and then TryingToRegister are entered.
		List<State> path = new ArrayList<>();
		for (State s = target; s != common; s = s.parent) {
			path.add(0, s);
		}
		for (State s : path) {
			if (s.entry != null) {
				s.entry.execute(mRegContext, parameter);
			}
		}
		mCurrent = target;
		// Then descends through initial children, entering each, so the chart rests in a state
		// with no initial child; all actions get the event's parameter.
		while (mCurrent.initial != null) {
			mCurrent = mCurrent.initial;
			if (mCurrent.entry != null) {
				mCurrent.entry.execute(mRegContext, parameter);
			}
		}
	}

	private final SipAccountHandler mSipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onSipAccountStatusChangedEvent(SipAccount account, AccountStatusChangedEvent e) {
			// Turns the SDK status into the matching event class; every value without its own
			// case, unknown ones included, becomes a failed event.
			Event event;
			switch (e.getAccountStatus()) {
				case 1: event = new AccountStatusRegisteredEvent(e); break;
				case 3: event = new AccountStatusUnregisteredEvent(e); break;
				case 4: event = new AccountStatusRegisteringEvent(e); break;
				case 5: event = new AccountStatusWaitingToRegisterEvent(e); break;
				case 6: event = new AccountStatusUnregisteringEvent(e); break;
				case 7: event = new AccountStatusRefreshingEvent(e); break;
				default: event = new AccountStatusFailedEvent(e); break;
			}
			// Runs on whatever thread the SDK calls the handler on, waiting for the chart's lock
			// if a dispatch or abort holds it.
			dispatch(event, new SipEventWrapper(e));
		}
	};

	private final XmppAccountHandler mXmppAccountHandler = new XmppAccountHandler.XmppAccountHandlerAdapter() {
		@Override
		public void onAccountStatusChangedEvent(XmppAccount account, XmppAccountStatusChangedEvent e) {
			Event event;
			// Unlike the SIP handler there are no cases for 5 and 7, so an XMPP account reporting
			// either value drives the chart with a failed event.
			switch (e.getAccountStatus()) {
				case 1: event = new AccountStatusRegisteredEvent(e); break;
				case 3: event = new AccountStatusUnregisteredEvent(e); break;
				case 4: event = new AccountStatusRegisteringEvent(e); break;
				case 6: event = new AccountStatusUnregisteringEvent(e); break;
				default: event = new AccountStatusFailedEvent(e); break;
			}
			dispatch(event, new XmppEventWrapper(e));
		}
	};
}
