package cn.gx189.esurfing.travel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import cn.gx189.esurfing.travel.controllers.common.BootCoverActivity;
import stubserver.AccountApi;
import stubserver.ApiServer;

/**
 * The start: runs the server replacements and the app in Robolectric from its launcher, as the
 * host would. Each activity the app starts is created in turn; its class and the texts it shows are
 * printed. -Dclicks=id1,id2=text,tab:N clicks views by id name, types text into a view, or taps the
 * tab bar's Nth item, in turn on the screens as they come (the host's touch and keyboard).
 * The app's cache (its shared preferences) is kept between starts in travel.data (default
 * target/app-data), as the device keeps an app's data.
 * Not a test: it asserts nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.KeptDataApplication.class)
public class AppLauncher {
	private static final Set<Activity> SHOWN = new HashSet<Activity>();
	private static final File KEPT = new File(System.getProperty("travel.data", "target/app-data"), "shared_prefs");

	/** The app as the host starts it: with the cache the last start left. */
	public static class KeptDataApplication extends Application {
		@Override
		public void onCreate() {
			copy(KEPT, new File(getDataDir(), "shared_prefs"));
			super.onCreate();
		}
	}

	private static void copy(File from, File to) {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		try {
			for (File f : files) {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(Integer.getInteger("travel.port", 18080), Integer.getInteger("travel.chatport", 18081));
		System.setProperty("travel.api", server.baseUrl());
		System.out.println("API server replacement at " + server.baseUrl());
		String[] clicks = System.getProperty("clicks", "").isEmpty() ? new String[0] : System.getProperty("clicks").split(",");
		int nextClick = 0;
		Host.boot();
		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
		stack.push(Robolectric.buildActivity(BootCoverActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
		for (int step = 0; step < 100 && !stack.isEmpty(); step++) {
			Activity activity = stack.peek().get();
			Intent next = idle(activity, 3000);
			show(activity);
			while (next == null && !activity.isFinishing() && nextClick < clicks.length) {
				act(activity, clicks[nextClick++]);
				next = idle(activity, 3000);
				show(activity);
			}
			if (activity.isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().resume();
				}
			} else if (next == null) {
				break;
			} else {
				stack.peek().pause().stop();
			}
			if (next != null && next.getComponent() != null) {
				stack.push(Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
			}
		}
		copy(new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs"), KEPT);
		server.stop();
	}

	/** One step of the host's touch and keyboard: id (click), id=text (type; text sms:MOBILE types the code texted to it), tab:N. */
	private static void act(Activity activity, String step) {
		String text = step.contains("=") ? step.substring(step.indexOf('=') + 1) : null;
		String id = text != null ? step.substring(0, step.indexOf('=')) : step;
		String name = id.startsWith("tab:") ? "btbv_tab_bottom_bar" : id;
		int resId = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		resId = resId != 0 ? resId : activity.getResources().getIdentifier(name, "id", "android");
		// What is in front takes the touch: a dialog, then a popup, then the screen.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : null;
		view = view == null && popup != null && popup.isShowing() ? popup.getContentView().findViewById(resId) : view;
		view = view == null ? activity.findViewById(resId) : view;
		if (id.startsWith("tab:")) {
			view = ((ViewGroup) view).getChildAt(Integer.parseInt(id.substring(4)));
		}
		if (text != null && text.startsWith("sms:")) {
			String mobile = text.substring(4);
			text = AccountApi.smsCode(mobile, "0") != null ? AccountApi.smsCode(mobile, "0") : AccountApi.smsCode(mobile, "2");
		}
		System.out.println(text != null ? "  type " + id + ": " + text : "  click " + id);
		if (text != null) {
			((TextView) view).setText(text);
		} else {
			click(view);
		}
	}

	/** Runs the main looper for up to ms, returning the first activity the app asked to start. */
	private static Intent idle(Activity activity, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Host.services();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void click(View view) {
		if (view == null) {
			return;
		}
		if (!view.isClickable() && view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			click(((ViewGroup) view).getChildAt(0));
		} else {
			view.performClick();
		}
	}

	/** Prints the screen: each new one (the cover finishes on its own), then while it stays. */
	private static void show(Activity activity) {
		if (!SHOWN.add(activity) && activity.isFinishing()) {
			return;
		}
		System.out.println("Screen: " + activity.getClass().getName());
		texts(activity.getWindow().getDecorView());
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println(" Dialog:");
			texts(dialog.getWindow().getDecorView());
		}
		android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			System.out.println(" Popup:");
			texts(popup.getContentView());
		}
	}

	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
