// Stand-in for the Good Dynamics MDM container that hosts the app in Good builds (outside code):
// no container is present, so the app is never authorized and no event ever arrives.
package com.lanvino.outside.mdm;

public final class MdmHost {

	/** Told when the container authorizes the app (the user unlocked it). */
	public interface AuthorizationListener {
		void onAuthorized();
	}

	private static final MdmHost sInstance = new MdmHost();

	private MdmHost() {
	}

	public static MdmHost get() {
		return sInstance;
	}

	public void setAuthorizationListener(AuthorizationListener listener) {
	}
}
