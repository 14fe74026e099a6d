/*
 * Shared setup for the UI tests. fresh stops background work left by the previous test, clears the
 * SDK singletons and static flags, registers a WhatsApp share activity and returns a new SDK;
 * session signs a user in and returns the first campaign of a type; await runs the main looper
 * while polling a condition. Tests call fresh first, because it is the only place app is set.
 */
package com.cyveria.appviralityui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants.GrowthHackType;
import com.cyveria.CyveRia;
import com.cyveria.UserDetails;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a fresh SDK state, a share app on the device, a session against the stand-in. */
public class ReferralSession {
	/**
	 * Null until fresh runs; tests read it through a static import.
	 */
	public static Application app;

	public static CyveRia fresh() throws Exception {
		// Work the last test left running (requests in flight, stats queued in the background)
		// ends on that test's SDK and sends nothing more
		set(CyveRia.class, "loggedOut", true);
		// The SDK's static executor is shut down and given up to 30 seconds to finish, then
		// cleared.
		Field background = CyveRia.class.getDeclaredField("executor");
		background.setAccessible(true);
		ExecutorService sdkPool = (ExecutorService) background.get(null);
		if (sdkPool != null) {
			sdkPool.shutdown();
			sdkPool.awaitTermination(30, TimeUnit.SECONDS);
			background.set(null, null);
		}
		// The AsyncTask pool is not shut down; the loop only sleeps until no thread is active or
		// 30 seconds pass, and does not fail on timeout.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 30000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(10);
		// Callbacks posted by finished work run here while loggedOut is still true, before the
		// flag is reset.
		shadowOf(Looper.getMainLooper()).idle();
		set(CyveRia.class, "loggedOut", false);
		// The SDK keeps singletons; each test starts from a fresh process state
		for (String c : new String[] { "CyveRia", "Storage", "RequestQueue", "CyveRiaUtils" })
			set(Class.forName("com.cyveria." + c), "instance", null);
		set(Class.forName("com.cyveria.CampaignSyncRequest"), "syncInProgress", false);
		app = RuntimeEnvironment.getApplication();
		// WhatsApp takes text shares on this device
		ActivityInfo share = new ActivityInfo();
		share.packageName = "com.whatsapp";
		share.name = "com.whatsapp.Share";
		share.nonLocalizedLabel = "WhatsApp";
		shadowOf(app.getPackageManager()).addOrUpdateActivity(share);
		// Without this filter the package manager would not return the activity for a plain text
		// send.
		IntentFilter filter = new IntentFilter("android.intent.action.SEND");
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(share.packageName, share.name), filter);
		return CyveRia.getInstance(app);
	}

	/**
	 * Writes a static field through reflection; a null target object works only for static fields.
	 */
	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * The looper is idled before each check so callbacks posted to it run; checks repeat every 10
	 * ms for up to 30 seconds, then the test fails.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	/** Signs in and answers the campaign of this type that the stand-in serves. */
	public static CampaignDetail session(CyveRia sdk, GrowthHackType type) throws Exception {
		final Object[] got = new Object[2];
		UserDetails user = new UserDetails();
		user.setUserEmail("ann@example.com");
		// The error is written before the status, so once the wait sees the status the error is
		// already in place.
		sdk.init(user, (status, details, err) -> { got[1] = err; got[0] = status; });
		await(() -> got[0] != null);
		assertEquals(got[1] + "", true, got[0]);
		// Slot 1 is reused as the done flag for getCampaigns; err plus an empty string is never
		// null, even when err is null.
		got[1] = null;
		final ArrayList<CampaignDetail> list = new ArrayList<>();
		sdk.getCampaigns(type, (l, refresh, err) -> { list.addAll(l); got[1] = err + ""; });
		await(() -> got[1] != null);
		// Throws if no campaign of that type came back.
		return list.get(0);
	}
}
