/*
 * Defines fixed string keys in three nested holders: event names in Events, parameter names in
 * Params and user property names in UserProperties. The classes have no methods or state, so they
 * are only read through their static fields. Each value is a literal, so two fields with different
 * names can still be compared as plain strings, and only the string value counts wherever it is
 * matched.
 */
package com.lanvino.common.analytics;

/**
 * Every field is a static final String set from a literal, which makes it a compile-time constant
 * that Java copies into each class that uses it. After changing a value, the classes that use it
 * must be recompiled too, or they keep the old text.
 */
public final class Constants {
	
	/**
	 * Event values are lowercase snake_case but do not always follow the field name.
	 * CONNECTION_LOST holds "connection_fail", CONNECTION_OK holds "connection_established" and
	 * IM_UNREAD_NOTIFICATION ends in "_click", so search by the value, not the field name.
	 */
	public final static class Events {
		public static final String FINGERPRINT_CAPABILITY				= "fingerprint_capability";
		public static final String FINGERPRINT_AUTHENTICATION 			= "fingerprint_authentication";
		public static final String APP_LOGOUT_USER                      = "user_logout";
		public static final String APP_EXIT_USER                        = "user_exit";
		public static final String APP_PUSH_OK                          = "user_push_ok";
		public static final String APP_PUSH_CANCEL                      = "user_push_cancel";
		public static final String APP_INVALID_INSTALL                  = "app_invalid_install";
		public static final String APP_CLOSE                            = "app_close";
        public static final String BACK_PRESSED                         = "back_pressed";
        public static final String UP_PRESSED                           = "up_pressed";
		public static final String CONNECTION_LOST 						= "connection_fail";
		public static final String CONNECTION_OK							= "connection_established";
		public static final String MEMORY_LOW 							= "memory_low";
		public static final String CONNECTION_CHANGED 					= "connection_changed";
		public static final String IM_UNREAD_NOTIFICATION 				= "im_unread_notification_click";
		public static final String CONTROLLER_STATE                     = "controller_state_changed";
		public static final String DIALOG_OPEN                          = "dialog_open";
		public static final String DIALOG_CLOSED                        = "dialog_closed";
		public static final String DIALER_CALL_ATTEMPT                  = "dialer_call_attempt";
		public static final String DIALER_REDIAL                        = "dialer_redial";
        public static final String KEY_PRESSED                          = "key_pressed";
        /**
         * WIDGET_CLICKED holds "widget_interaction", which is a different key from
         * WIDGET_STATE_CHANGED, so clicks and state changes stay apart.
         */
        public static final String WIDGET_CLICKED                       = "widget_interaction";
		public static final String TOGGLE_USE_PUSH_NOTIFICATION_ON      = "use_push_notification_on";
		public static final String TOGGLE_USE_PUSH_NOTIFICATION_OFF     = "use_push_notification_off";
		public static final String WIDGET_STATE_CHANGED					= "widget_state_changed";
        public static final String PRESENCE_STATUS_CHANGED              = "presence_status_changed";
        public static final String ACCEPT_PUBLIC_PUSH_SERVICE           = "accept_public_push_service";
        public static final String DECLINE_PUBLIC_PUSH_SERVICE          = "decline_public_push_service";
        public static final String ACTIVITY_CREATED                     = "activity_created";
        public static final String PREFERENCE_CHANGED                   = "preference_changed";
        public static final String WHATS_NEW_SKIP_ALL                   = "whats_new_skip_all";
        public static final String WHATS_NEW_SKIP_ONE                   = "whats_new_skip_one";
        /**
         * LOGOUT holds "logout" and APP_LOGOUT_USER holds "user_logout". These are two separate
         * keys, so picking one or the other gives a different event name.
         */
        public static final String LOGOUT = "logout";
        public static final String SUBSCRIPTION_STARTED                 = "subscription_started";
        public static final String PERMISSION_EXPLANATION_OUTCOME                 = "permission_explanation_outcome";
        public static final String PERMISSION_REQUEST                 = "permission_request";
        public static final String PERMISSION_RESULT                 = "permission_result";
        public static final String SMART_DIAL_MATCH_CLICKED                  = "smart_dial_match_clicked";

	}

	/**
	 * Parameter names form their own set, apart from event names. STATE ("state") and WIDGET_STATE
	 * ("widget_state") are different keys even though both describe a state.
	 */
	public final static class Params {
		public static final String ERROR                = "error";
		public static final String ACTION_OUTCOME       = "action_outcome";
		public static final String DIALOG_NAME          = "dialog_name";
		public static final String DEVICE_TYPE		    = "device_type";
		public static final String SCREEN_NAME          = "screen_name";
		public static final String STATE			    = "state";
		public static final String WIDGET_STATE         = "widget_state";
		public static final String KEYCODE              = "keycode";
        public static final String PRESENCE_STATUS      = "presence_status";
        public static final String PRESENCE_NOTE        = "presence_note";
        /**
         * WHATS_NEW_PAGE holds the generic "current_page", with no whats_new prefix, unlike the
         * matching event values.
         */
        public static final String WHATS_NEW_PAGE       = "current_page";
        public static final String PERMISSION_NAME      = "permission_name";

	}
	
	/**
	 * These values use spaces and capital letters, unlike the snake_case in Events and Params. The
	 * trailing 1 and 2 make two separate property keys.
	 */
	final public static class UserProperties {
        public static final String SUBSCRIPTION_STATUS_1                    = "Subscription Status 1";
        public static final String SUBSCRIPTION_STATUS_2                    = "Subscription Status 2";
	}

}
