package cn.gx189.esurfing.travel.controllers.channel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the channel and topic tests share: running the looper until a screen has its answer, and reading what it shows. */
public final class ChannelScreens {
	private ChannelScreens() {
	}

	/** Runs the main looper (and its clock) until cond holds, for at most a minute. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached", cond.getAsBoolean());
	}

	/** Whether a shown TextView under root holds text. */
	public static boolean shows(View root, String text) {
		if (root == null || !root.isShown()) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (shows(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The first shown view under root with this id and class, or null. */
	public static <T extends View> T shown(View root, int id, Class<T> type) {
		if (root == null || !root.isShown()) {
			return null;
		}
		if (root.getId() == id && type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = shown(g.getChildAt(i), id, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
