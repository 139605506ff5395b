package cn.gx189.esurfing.travel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.controllers.member.MemberCenterFragment;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.CreateChannelRequest;
import cn.gx189.esurfing.travel.requests.topic.CreateTopicRequest;
import stubserver.AccountApi;
import stubserver.ApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Drives the screens as a user would: types, taps, waits for the screen a tap opens or the message
 * it shows (requests come back on the main looper).
 */
public final class Screens {
    private static final AtomicLong MOBILES = new AtomicLong(13700000000L + System.nanoTime() % 10000000L);

    private Screens() {
    }

    /** A mobile number no member has yet. */
    public static String newMobile() {
        return String.valueOf(MOBILES.incrementAndGet());
    }

    /** Logs the app in as a new member (TestServers.login, password "123456"); answers them as the server keeps them. */
    public static AccountApi.Member loginNew(String nickname) {
        String mobile = newMobile();
        TestServers.login(mobile, nickname);
        ApiServer server = TestServers.start();
        synchronized (server) {
            return server.area(AccountApi.class).memberByMobile(mobile);
        }
    }

    /** Runs the main looper until done holds (requests come back on it); fails after a minute. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the requests started so far have answered (AsyncTask runs them one after
     * another, so a task queued behind them runs after their answers are posted), then runs those
     * answers: what a "nothing happened" check waits for.
     */
    public static void requestsAnswered() {
        CountDownLatch after = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
        try {
            if (!after.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("the requests did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs start with the server out of reach, as with no network: the requests it sets up (a
     * request takes its URL when it is set up) fail.
     */
    public static void offline(Runnable start) {
        System.setProperty("travel.api", "http://127.0.0.1:1");
        start.run();
        TestServers.start();
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The screen the activity opens next, once it has. */
    public static Intent nextStarted(Activity screen) {
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the screen the intent names, as Android would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the message is the latest shown. */
    public static void toastShown(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With the photo dialog open: "相册", a picture from the album, then "完成" on the crop screen,
     * whose result goes back to the screen.
     */
    public static void pickAlbumPhoto(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        File photo = new File(screen.getCacheDir(), "album.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropClipActivity clip = open(CropClipActivity.class, crop.intent);
        click(clip, R.id.bt_next);
        shadowOf(screen).receiveResult(crop.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
    }

    /** Sends an app request as the logged-in member; answers its result once it has come back. */
    public static SXRequestResult send(SXBaseDataRequest request, Map<String, String> params) {
        final SXRequestResult[] result = new SXRequestResult[1];
        request.setupWithListener(new SXBaseDataRequest.SXBaseDataRequestListener() {
            public void requestDidStarted(SXBaseDataRequest r) {
            }

            public void requestDidFinished(SXBaseDataRequest r, SXRequestResult requestResult) {
                result[0] = requestResult;
            }

            public void sendProgressChanged(SXBaseDataRequest r, double progress) {
            }

            public void downloadProgressChanged(SXBaseDataRequest r, double progress) {
            }
        }, params).execute();
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** The list's first header view (the member pages put their counts and tabs there). */
    public static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    /** The list's rows, without its headers. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the member tab (the fifth) of the main screen; answers the member page's view. */
    public static View memberPage(MainFragmentActivity main) {
        main.findViewById(R.id.btbv_tab_bottom_bar).findViewWithTag(1004).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MemberCenterFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no member page");
    }

    /** Scrolls the list to its end and pulls it up past the threshold. */
    public static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, pull.getHeight() * 0.9f, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, pull.getHeight() * 0.5f, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, pull.getHeight() * 0.1f, 0));
    }

    /** Creates a channel as the logged-in member; answers its id. */
    public static long newChannel(String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("introduce", name + "的简介");
        return ((ChannelModel) send(new CreateChannelRequest(), params).responseData).getChannelid();
    }

    /** Posts a text topic in the channel as the logged-in member. */
    public static void newTopic(long channelid, String text) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channelid", String.valueOf(channelid));
        params.put("title", "title");
        params.put("type", "0");
        params.put("body", text);
        if (!send(new CreateTopicRequest(), params).isResponseSuccess()) {
            throw new AssertionError("topic not posted");
        }
    }
}
