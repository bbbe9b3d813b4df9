package com.lanvino.common.modules;

/**
 * The app module's activities, which this library cannot name at compile time, found by class name.
 */
public final class ModuleClassFinder {

	public static final ModuleClassFinder instance = new ModuleClassFinder();

	private ModuleClassFinder() {
	}

	public Class<?> getMainActivityClass() {
		return find("com.lanvino.voip.ui.main.MainActivity");
	}

	public Class<?> getWizardActivityClass() {
		return find("com.lanvino.voip.ui.wizard.WizardActivity");
	}

	public Class<?> getLoginActivityClass() {
		return find("com.lanvino.voip.ui.login.LoginActivity");
	}

	public Class<?> getSplashActivityClass() {
		return find("com.lanvino.voip.ui.shared.SplashActivity");
	}

	/** The service that keeps the process alive while the app runs (a ControllersService). */
	public Class<?> getServiceClass() {
		return find("com.lanvino.voip.service.BriaVoipService");
	}

	private static Class<?> find(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("The app module has no " + className, e);
		}
	}
}
