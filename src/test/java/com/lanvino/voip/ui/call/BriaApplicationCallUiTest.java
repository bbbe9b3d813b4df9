package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call UI as the started app opens it (runs in the app-start JVM, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallUiTest {

	/**
	 * Behind the licence check no call goes out; the call UI asked for anyway opens, its call
	 * screen shows there is no call, and it closes.
	 */
	@Test
	public void theCallUiAskedForWithoutACallCloses() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		assertFalse(Controllers.get().phone.call("100", null, "Bob", CallData.ECallType.Generic));

		BriaVoipService.get().showCallUi("COLLABORATION_CALL_ORIGIN");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();

		assertEquals(app.getString(R.string.tCallStateEnded), ((TextView) activity.findViewById(R.id.call_screen_status)).getText().toString());
		assertTrue(activity.isFinishing());
	}
}
