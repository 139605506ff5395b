/*
 * Drives the app under Robolectric against a stub API server and chat relay to check that
 * pictures, videos, positions, shared channels and voice clips sent by one member arrive at
 * another member and open correctly. Most tests follow one path: log two members in on the stub
 * server and build a group or one-to-one conversation. The sender goes online and opens the chat,
 * and each picker or capture intent is completed by feeding a result back by hand. The test waits
 * until the sent message reaches status 4, then switches online as the receiver, reopens the same
 * conversation and binds that message's row to tap through to its viewer. The fields service and
 * screen hold the current member's chat service and open activity: online and talkTo replace them,
 * and offline tears them down after each test. The remaining tests check the place picker, the
 * video recorder, bodies that are not JSON, voice recording and the map mode on their own.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import static cn.gx189.esurfing.travel.Screens.idleUntil;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_CHAT;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_USERINFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.ShadowPcmAudioTrack;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.controllers.common.BitMapActivity;
import cn.gx189.esurfing.travel.controllers.common.MediaRecorderActivity;
import cn.gx189.esurfing.travel.controllers.common.SharePositionActivity;
import cn.gx189.esurfing.travel.controllers.common.TopicVideoActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.channel.CollectChannelRequest;
import cn.gx189.esurfing.travel.view.TalkingDialog;
import cn.gx189.esurfing.travel.view.VoiceView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetia.chat.im.client.service.ChatService;
import com.obtetia.chat.im.model.ChatMessage;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChannelApi;
import stubserver.ChatRelay;
import stubserver.Groups;

/** Pictures, videos, positions, shared channels and voice clips between two members of a group. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /**
     * Stub server shared by all helpers; any change made directly to its data (groups, channels,
     * avatars) is done while holding its monitor.
     */
    private final ApiServer s = TestServers.start();
    /**
     * Login, logout, broadcasts and the current-location fields all go through this one shared
     * application object.
     */
    private final Application app = (Application) Application.getSharedInstance();
    /**
     * Chat service of the member now online; stays null until the first online call, which is how
     * offline knows whether to log out.
     */
    private ServiceController<TravelChatService> service;
    /**
     * Activity last opened through open or talkTo; activities a test builds itself are not stored
     * here, so offline does not destroy them.
     */
    private ActivityController<? extends Activity> screen;

    /**
     * Runs after every test: destroys the tracked screen first, then logs out and destroys the
     * service, each only if it was ever set.
     */
    @After
    public void offline() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            app.logoutApp();
            service.destroy();
            // The next test class starts from no service, as a new process would.
            ChatService.setCurrentService(null);
        }
    }

    /** The app as this member, with the chat service connected to the relay. */
    private void online(MemberModel m) throws InterruptedException {
        // Switching members tears down the previous member's screen and service first, so only one
        // member is logged in and connected at a time; service itself is replaced below rather
        // than nulled.
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (service != null) {
            app.logoutApp();
            service.destroy();
        }
        // The member is put into the shared cache under KEY_LOGIN_USER before loginApp is called.
        BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", m);
        app.loginApp();
        service = Robolectric.buildService(TravelChatService.class).create();
        // A connectivity-change broadcast is sent only once the service exists; the wait after it
        // returns only when the relay reports this member's id as connected, so callers can send
        // straight away.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> ChatRelay.isConnected(s, m.memberid));
    }

    /** A group of the two members, the first its owner. */
    private TalkGroupModel group(MemberModel a, MemberModel b) {
        // The group is created with the first member as owner and the second is added while
        // holding the server's monitor, so both changes are made as one step.
        Groups.Group g;
        synchronized (s) {
            g = Groups.of(s).create(a.memberid, "周末骑行", "");
            Groups.of(s).addMember(g.groupid, b.memberid);
        }
        // Client-side model built from the server's group; type is fixed at 1, the same value open
        // passes as the "type" extra.
        TalkGroupModel model = new TalkGroupModel();
        model.groupid = g.groupid;
        model.name = g.name;
        model.owenid = g.owenid;
        model.type = 1;
        return model;
    }

    private TalkGroupActivity open(TalkGroupModel g) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns; unlike talkTo, this does not wait for listData.
        ActivityController<TalkGroupActivity> c = Robolectric.buildActivity(TalkGroupActivity.class,
                new Intent().putExtra("talkGroupModel", g).putExtra("type", 1)).setup();
        screen = c;
        return c.get();
    }

    /** The one-to-one conversation with that member. */
    private OneToOneActivity talkTo(MemberModel peer) throws InterruptedException {
        // The peer is passed only by memberid; the conversation is found from that id.
        ActivityController<OneToOneActivity> c = Robolectric.buildActivity(OneToOneActivity.class,
                new Intent().putExtra("memberid", peer.memberid)).setup();
        screen = c;
        // Waits until listData is non-null, so callers may read it at once without a null check.
        idleUntil(() -> c.get().listData != null);
        return c.get();
    }

    /** The newest row of that body type, bound as the list shows it, after it is on screen. */
    private View row(TalkGroupActivity a, int bodyType) throws InterruptedException {
        // Group screens keep their messages in listData, read fresh on every poll.
        return row(a, () -> a.listData, bodyType);
    }

    /**
     * Waits until the supplied list holds a message of that body type, then binds it through the
     * list's adapter with no recycled view, so the row is drawn exactly as the list would draw it.
     * The index is looked up again after the wait because the list may have grown meanwhile, and
     * the supplier is called on every poll, so a list the activity replaces is still seen.
     */
    private View row(Activity a, java.util.function.Supplier<List<ChatMessage>> rows, int bodyType)
            throws InterruptedException {
        idleUntil(() -> indexOf(rows.get(), bodyType) >= 0);
        ListView list = a.findViewById(android.R.id.list);
        return list.getAdapter().getView(indexOf(rows.get(), bodyType), null, list);
    }

    /**
     * Scans from the end, so the newest match wins; for body types [photo, voice, photo] and photo
     * it returns 2. It returns -1 when there is no match.
     */
    private static int indexOf(List<ChatMessage> rows, int bodyType) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getBodyType() == bodyType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does not wait: it parses the body of the newest message of that type in listData as it
     * stands, so the message must already be there.
     */
    private static JSONObject body(TalkGroupActivity a, int bodyType) throws Exception {
        return new JSONObject(a.listData.get(indexOf(a.listData, bodyType)).getBody());
    }

    /**
     * Writes a blank w×h ARGB_8888 bitmap as PNG to a temp file; the width is what the receiving
     * side checks after download.
     */
    private static File png(int w, int h) throws Exception {
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aPictureFromTheAlbumIsSeenByTheOtherMemberFullScreen() throws Exception {
        MemberModel b = TestServers.login("13810000002", "小贝");
        MemberModel a = TestServers.login("13810000001", "阿安");
        TalkGroupModel g = group(a, b);
        online(a);
        TalkGroupActivity chat = open(g);
        // The picture button must start an ACTION_OPEN_DOCUMENT picker for a result; the test
        // answers it with the file Uri instead of a real picker.
        chat.findViewById(R.id.ib_talk_picture_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(40, 30))));
        // Done when the chat holds exactly one message and its status is 4; the second member is
        // not brought online before then.
        idleUntil(() -> chat.listData.size() == 1 && chat.listData.get(0).getStatus() == 4);

        online(b);
        TalkGroupActivity seen = open(g);
        // As the receiver, tapping the image of the newest photo row must start the full-screen
        // viewer with a url on the stub server that equals the url in the message body.
        row(seen, MESSAGE_CHAT_BODY_TYPE_PHOTO).findViewById(R.id.iv_talk_image).performClick();
        Intent full = shadowOf(seen).getNextStartedActivity();
        String url = full.getStringExtra("url");
        assertTrue(url, url.startsWith(s.baseUrl()));
        assertEquals(url, body(seen, MESSAGE_CHAT_BODY_TYPE_PHOTO).getString("url"));
        TalkImageScaleActivity big = Robolectric.buildActivity(TalkImageScaleActivity.class, full).setup().get();
        GestureImageView image = big.findViewById(R.id.image);
        // The viewer loads the image asynchronously; its width of 40 proves it is the picture made
        // by png(40, 30) and not a placeholder.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Counts the files in the public Pictures folder before saving (0 when the folder does not
        // yet exist); tapping save must add exactly one.
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        int saved = pictures.exists() ? pictures.list().length : 0;
        big.findViewById(R.id.bt_save).performClick();
        idleUntil(() -> pictures.exists() && pictures.list().length == saved + 1);
    }

    @Test
    public void aVideoFromTheCameraShowsItsThumbnailAndPlays() throws Exception {
        // The shadow metadata and frame below are registered only under /sdcard/temp.mp4, so they
        // answer a retriever reading that path, not the temp clip handed back in the result.
        new File("/sdcard").mkdirs();
        MemberModel b = TestServers.login("13810000012", "小贝");
        MemberModel a = TestServers.login("13810000011", "阿安");
        TalkGroupModel g = group(a, b);
        online(a);
        TalkGroupActivity chat = open(g);
        chat.findViewById(R.id.ib_talk_video_button).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The camera's clip, and its first frame as the device's decoder would give it.
        File clip = File.createTempFile("clip", ".mp4");
        // The clip holds four bytes of text rather than real video; only its path and upload
        // matter here.
        java.nio.file.Files.write(clip.toPath(), "clip".getBytes());
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // A 64×48 frame at time 0, matching the width, height and zero duration given above.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/temp.mp4", 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        idleUntil(() -> chat.listData.size() == 1 && chat.listData.get(0).getStatus() == 4);

        online(b);
        TalkGroupActivity seen = open(g);
        View row = row(seen, MESSAGE_CHAT_BODY_TYPE_VIDEO);
        JSONObject video = body(seen, MESSAGE_CHAT_BODY_TYPE_VIDEO);
        // The thumbnail named by img_file must have been uploaded to the stub server.
        assertTrue(video.getString("img_file").startsWith(s.baseUrl()));
        // The thumbnail is drawn asynchronously, so the play button is tapped only once the row
        // shows it.
        idleUntil(() -> ((android.widget.ImageView) row.findViewById(R.id.iv_talk_image)).getDrawable() instanceof BitmapDrawable);
        row.findViewById(R.id.ib_video_play).performClick();
        Intent play = shadowOf(seen).getNextStartedActivity();
        assertEquals(TopicVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getString("url"), play.getStringExtra("url"));
        // The player must set its VideoView to the body's url and be in the START state as soon as
        // setup returns.
        TopicVideoActivity player = Robolectric.buildActivity(TopicVideoActivity.class, play).setup().get();
        ShadowVideoView v = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
        assertEquals(video.getString("url"), v.getVideoURIString());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void aPositionFromTheMapIsOpenedOnTheMapByTheOtherMember() throws Exception {
        new File("/sdcard").mkdirs();
        // Last known GPS fix, read by the map picker; the picker shows it formatted to six
        // decimals, as "22.817000,108.366000".
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.817);
        here.setLongitude(108.366);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MemberModel b = TestServers.login("13810000022", "小贝");
        MemberModel a = TestServers.login("13810000021", "阿安");
        TalkGroupModel g = group(a, b);
        online(a);
        TalkGroupActivity chat = open(g);
        chat.findViewById(R.id.ib_talk_position_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The map picker is built from the intent the chat started rather than launched by the
        // framework, and its result is fed back to the chat by hand once it finishes.
        BitMapActivity map = Robolectric.buildActivity(BitMapActivity.class, pick).setup().get();
        ListView places = map.findViewById(R.id.mlistview);
        idleUntil(() -> places.getCount() == 1);
        View place = places.getAdapter().getView(0, null, places);
        assertEquals("22.817000,108.366000", ((TextView) place.findViewById(R.id.tv_name)).getText().toString());
        // A place must be selected before the top-right confirm button, which finishes the picker.
        places.performItemClick(place, 0, 0);
        map.findViewById(R.id.bt_top_nav_right).performClick();
        idleUntil(map::isFinishing);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idleUntil(() -> chat.listData.size() == 1 && chat.listData.get(0).getStatus() == 4);

        online(b);
        TalkGroupActivity seen = open(g);
        // Read before row() waits, so the position message must already be in listData when the
        // screen opens.
        assertTrue(body(seen, MESSAGE_CHAT_BODY_TYPE_POSITION).getString("url").startsWith(s.baseUrl()));
        View row = row(seen, MESSAGE_CHAT_BODY_TYPE_POSITION);
        assertEquals("22.817000,108.366000", ((TextView) row.findViewById(R.id.tv_talk_text)).getText().toString());
        // Tapping the position image must open the shared-position map centred, to 1e-9, on the
        // sent coordinates once an overlay is drawn.
        row.findViewById(R.id.iv_talk_image).performClick();
        Intent show = shadowOf(seen).getNextStartedActivity();
        SharePositionActivity shown = Robolectric.buildActivity(SharePositionActivity.class, show).setup().get();
        MapView mapView = shown.findViewById(R.id.mapView);
        idleUntil(() -> mapView.getMap().getOverlays().size() > 0);
        assertEquals(22.817, mapView.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(108.366, mapView.getMap().getMapStatus().target.longitude, 1e-9);
    }

    /** A fix, as the app's location service reports it. */
    private void fix(double latitude, double longitude) {
        // The coordinates are stored in the app's fields before the broadcast is sent, so whatever
        // handles NOTIFICATION_LOCATION_UPDATE finds them already set.
        app.currentLatitude = latitude;
        app.currentLongitude = longitude;
        app.sendBroadcast(new Intent("NOTIFICATION_LOCATION_UPDATE"));
    }

    @Test
    public void aPositionSendsTheLatestFixsPlaceAndSendsWhenNoPlaceIsFound() throws Exception {
        new File("/sdcard").mkdirs();
        // Only a login here: no chat service or screen is started, and the activities are built
        // and destroyed by the test itself.
        TestServers.login("13810000061", "阿安");
        ActivityController<BitMapActivity> c = Robolectric.buildActivity(BitMapActivity.class).setup();
        ListView places = c.get().findViewById(R.id.mlistview);
        fix(22.81, 108.31);
        idleUntil(() -> places.getCount() == 1);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        // A newer fix arrives after a place was chosen; the first list item must move to it
        // (latitude 22.82) before confirming.
        fix(22.82, 108.32);
        idleUntil(() -> ((PoiInfo) places.getAdapter().getItem(0)).location.latitude == 22.82);
        c.get().findViewById(R.id.bt_top_nav_right).performClick();
        idleUntil(c.get()::isFinishing);
        // The result text carries the latest fix, 22.82/108.32, not the 22.81/108.31 place tapped
        // earlier.
        assertEquals("22.820000,108.320000", shadowOf(c.get()).getResultIntent().getStringExtra("text"));
        c.pause().stop().destroy();

        // the geocoder finds no place at the fix
        BitMapActivity map = Robolectric.buildActivity(BitMapActivity.class).setup().get();
        fix(22.83, 108.33);
        idleUntil(() -> map.<ListView>findViewById(R.id.mlistview).getCount() == 1);
        // Calls the picker's private geoListener with a null reverse-geocode result, as when no
        // place is found; confirming must still finish with an empty text extra.
        ReflectionHelpers.<OnGetGeoCoderResultListener>getField(map, "geoListener").onGetReverseGeoCodeResult(null);
        map.findViewById(R.id.bt_top_nav_right).performClick();
        idleUntil(map::isFinishing);
        assertEquals("", shadowOf(map).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void theVideoRecorderKeepsItsRecordingOnASecondStartAndReleasesItWhenTheSurfaceGoes() {
        // surfaceCreated and surfaceDestroyed are called by hand with the view's holder, as a real
        // surface would call them.
        MediaRecorderActivity rec = Robolectric.buildActivity(MediaRecorderActivity.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) rec.findViewById(R.id.videoView)).getHolder();
        rec.surfaceCreated(holder);
        rec.findViewById(R.id.btn_video_start).performClick();
        // The recorder is read by reflection after the first start; after the second start the
        // field must hold the same instance, compared by reference, and it must still be
        // recording.
        MediaRecorder recording = ReflectionHelpers.getField(rec, "mediarecorder");
        rec.findViewById(R.id.btn_video_start).performClick();
        assertTrue(recording == ReflectionHelpers.getField(rec, "mediarecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recording).getState());
        rec.surfaceDestroyed(holder);
        // Destroying the surface must release that same recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());
    }

    @Test
    public void aCollectedChannelIsSharedOneToOneAndOpensThatChannel() throws Exception {
        MemberModel b = TestServers.login("13810000032", "小贝");
        MemberModel a = TestServers.login("13810000031", "阿安");
        long channelid;
        synchronized (s) {
            // Two channels owned by the second member are created directly on the server; only the
            // first is collected, so the share picker lists exactly one.
            channelid = ChannelApi.createChannel(s, b.memberid, "漓江漂流", "竹筏");
            ChannelApi.createChannel(s, b.memberid, "青秀山", "");
        }
        AtomicBoolean collected = new AtomicBoolean();
        Map<String, String> params = new HashMap<String, String>();
        params.put("channelid", String.valueOf(channelid));
        // Sends the collect request for that channelid; only requestDidFinished matters, setting
        // the flag to whether the response succeeded, and the test waits on that flag.
        new CollectChannelRequest().setupWithListener(new SXBaseDataRequest.SXBaseDataRequestListener() {
            public void requestDidStarted(SXBaseDataRequest r) {
            }

            public void requestDidFinished(SXBaseDataRequest r, SXRequestResult result) {
                collected.set(result.isResponseSuccess());
            }

            public void sendProgressChanged(SXBaseDataRequest r, double p) {
            }

            public void downloadProgressChanged(SXBaseDataRequest r, double p) {
            }
        }, params).execute();
        idleUntil(collected::get);
        online(a);
        OneToOneActivity chat = talkTo(b);
        chat.findViewById(R.id.ib_talk_channel_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        TalkShareChannelActivity picker = Robolectric.buildActivity(TalkShareChannelActivity.class, pick).setup().get();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) picker.findViewById(R.id.mlistView)).getRefreshableView();
        // The picker lists only the one collected channel before any search is typed.
        idleUntil(() -> list.getCount() == 1);
        // a pull whose search finds nothing ends all the same
        ((EditText) picker.findViewById(R.id.edit_search)).setText("没有的");
        com.handmark.pulltorefresh.library.PullToRefreshListView pull = picker.findViewById(R.id.mlistView);
        // With a search term that matches nothing, a started refresh must have stopped once
        // Screens.requestsAnswered returns.
        pull.setRefreshing();
        Screens.requestsAnswered();
        assertFalse(pull.isRefreshing());
        ((EditText) picker.findViewById(R.id.edit_search)).setText("漓江");
        idleUntil(() -> list.getCount() == 1 && list.getAdapter().getItem(0) != null);
        // Taps the row to select it, then confirms; the picker's result is passed back to the
        // one-to-one chat.
        list.getAdapter().getView(0, null, list).performClick();
        picker.findViewById(R.id.bt_top_nav_right).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idleUntil(() -> chat.listData.size() == 1 && chat.listData.get(0).getStatus() == 4);

        online(b);
        OneToOneActivity seen = talkTo(a);
        View row = row(seen, () -> seen.listData, MESSAGE_CHAT_BODY_TYPE_CHANNEL);
        // The receiver's channel card must show the channel name, and tapping its image must start
        // ChannelActivity with the channelid as a string extra.
        assertEquals("漓江漂流", ((TextView) row.findViewById(R.id.tv_channel_name)).getText().toString());
        row.findViewById(R.id.iv_talk_image).performClick();
        Intent channel = shadowOf(seen).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(String.valueOf(channelid), channel.getStringExtra("channelid"));
    }

    @Test
    public void mediaWhoseBodyIsNoJsonDrawAndOnlyAChannelCardOpensAChannel() throws Exception {
        MemberModel b = TestServers.login("13810000062", "小贝");
        MemberModel a = TestServers.login("13810000061", "阿安");
        TalkGroupModel g = group(a, b);
        online(a);
        // The peer speaks on the relay as the second member; try-with-resources closes it once
        // both screens have been checked.
        try (ChatPeer peer = new ChatPeer(s, b.memberid, g.groupid)) {
            for (int type : new int[] {MESSAGE_CHAT_BODY_TYPE_PHOTO, MESSAGE_CHAT_BODY_TYPE_VIDEO,
                    MESSAGE_CHAT_BODY_TYPE_POSITION, MESSAGE_CHAT_BODY_TYPE_CHANNEL}) {
                // Each of the four media types is sent twice with the body "?", which is not JSON:
                // once to the group, with isGroup set to 1, and once directly to the first member.
                ChatMessage toGroup = peer.message(MESSAGE_TYPE_CHAT, type, g.groupid, "?");
                toGroup.setIsGroup(1);
                peer.send(toGroup);
                peer.send(peer.message(MESSAGE_TYPE_CHAT, type, a.memberid, "?"));
            }
            TalkGroupActivity group = open(g);
            drawAndTap(group, () -> group.listData);
            // talkTo replaces screen without destroying it, so the group screen is torn down here
            // first.
            screen.pause().stop().destroy();
            OneToOneActivity one = talkTo(b);
            drawAndTap(one, () -> one.listData);
        }
    }

    /**
     * Draws the picture, video, position and channel rows and taps their images; a tap around the
     * picture opens nothing.
     */
    private void drawAndTap(Activity a, java.util.function.Supplier<List<ChatMessage>> rows) throws InterruptedException {
        // Binding each row must not throw on a body that is not JSON, and tapping each image must
        // not throw either.
        for (int type : new int[] {MESSAGE_CHAT_BODY_TYPE_PHOTO, MESSAGE_CHAT_BODY_TYPE_VIDEO,
                MESSAGE_CHAT_BODY_TYPE_POSITION, MESSAGE_CHAT_BODY_TYPE_CHANNEL}) {
            row(a, rows, type).findViewById(R.id.iv_talk_image).performClick();
        }
        // Clears what the image taps started, so the assertion below sees only what a tap on the
        // picture's surrounding layout starts.
        shadowOf(a).clearNextStartedActivities();
        row(a, rows, MESSAGE_CHAT_BODY_TYPE_PHOTO).findViewById(R.id.rl_talk_image).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Holds the talk button, while the microphone gives a 440 Hz tone in real time, until the
     * recording is as long as seconds.
     */
    private static void hold(TalkGroupActivity chat, View talk, double seconds) throws InterruptedException {
        // The same down time t is used for both events so that ACTION_DOWN and ACTION_UP belong to
        // one gesture at point (1, 1).
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // voiceLen is read by reflection as a double in milliseconds; with seconds set to 0 the
        // wait ends at once, which gives a short press.
        idleUntil(() -> (double) ReflectionHelpers.getField(chat, "voiceLen") >= seconds * 1000);
        // While the button is held, the latest dialog must be a showing TalkingDialog; after
        // release it must be hidden.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TalkingDialog && ShadowDialog.getLatestDialog().isShowing());
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHeldVoiceClipIsSentAndPlayedAShortPressSendsNothing() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n counts samples across reads, so the sine wave continues from one buffer to the
            // next.
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // A 440 Hz tone at 48000 samples per second, with amplitude 6000 out of the
                    // 16-bit maximum of 32767.
                    data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * n / 48000.0));
                }
                try {
                    // Sleeps size/48 ms, the buffer's length at 48 kHz: 4800 samples take 100 ms,
                    // so the recording grows in real time.
                    Thread.sleep(size / 48);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The full request is always returned, so a read never comes back short.
                return size;
            }
        });
        MemberModel b = TestServers.login("13810000042", "小贝");
        MemberModel a = TestServers.login("13810000041", "阿安");
        TalkGroupModel g = group(a, b);
        online(a);
        TalkGroupActivity chat = open(g);
        View talk = chat.findViewById(R.id.im_talk_button);
        // A short press first, then a press held for at least one second.
        hold(chat, talk, 0);
        hold(chat, talk, 1);
        // the short press came first and sent nothing
        idleUntil(() -> chat.listData.size() == 1 && chat.listData.get(0).getStatus() == 4);
        // The duration is read from the voice message's JSON body; at least one second must have
        // been recorded.
        double seconds = body(chat, MESSAGE_CHAT_BODY_TYPE_VOICE).getDouble("duration");
        assertTrue(String.valueOf(seconds), seconds >= 1);

        online(b);
        TalkGroupActivity seen = open(g);
        VoiceView voice = row(seen, MESSAGE_CHAT_BODY_TYPE_VOICE).findViewById(R.id.vv_talk_voice);
        // The receiver's label is a space followed by secToTime of the duration rounded up, so 1.2
        // seconds shows as the value for 2.
        assertEquals(" " + VoiceView.secToTime((int) Math.ceil(seconds)),
                ((TextView) voice.findViewById(R.id.tv_duration_left_view)).getText().toString());
        // Resets the shared counter before playback; passing needs more than 4800 loud samples, a
        // tenth of a second at the source's 48000 samples per second.
        ShadowPcmAudioTrack.loudSamples.set(0);
        voice.findViewById(R.id.ll_left_view).performClick();
        idleUntil(() -> ShadowPcmAudioTrack.loudSamples.get() > 4800);
    }

    @Test
    public void theMapModeShowsMeAndTheMembersOnlineInThisGroup() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.8);
        here.setLongitude(108.3);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MemberModel c = TestServers.login("13810000053", "小陈");
        MemberModel b = TestServers.login("13810000052", "小贝");
        MemberModel a = TestServers.login("13810000051", "阿安");
        // The group has three members: the first two from group(), plus the third added below
        // while the server's monitor is held.
        TalkGroupModel g = group(a, b);
        // The upload's returned key is set as the second member's avatar and is later looked up in
        // the image loader's disk cache.
        String avatar = s.storeUpload("b.png", Files.readAllBytes(png(8, 8).toPath()));
        synchronized (s) {
            Groups.of(s).addMember(g.groupid, c.memberid);
            s.area(AccountApi.class).member(b.memberid).avatar = avatar;
        }
        online(a);
        TalkGroupActivity chat = open(g);
        // Waits until the local database lists two members for this group before any peer speaks.
        idleUntil(() -> DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroupMembers(g.groupid).size() == 2);
        try (ChatPeer peer = new ChatPeer(s, b.memberid, g.groupid)) {
            // A USERINFO message to the group carrying a position, 22.81/108.31; after it the
            // database must list one online member.
            ChatMessage there = peer.message(MESSAGE_TYPE_USERINFO, 0, g.groupid, "");
            there.setIsGroup(1);
            there.setLatitude(22.81);
            there.setLongitude(108.31);
            peer.send(there);
            idleUntil(() -> DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroupOnlineMembers(g.groupid).size() == 1);
            // With the image loader paused, the markers are drawn before the avatar is downloaded.
            ImageLoader.getInstance().pause(); // B's avatar comes after B has gone
            chat.findViewById(R.id.tv_map_mode).performClick();
            MapView map = chat.findViewById(R.id.mapView);
            // Two markers: the first at this device's last known latitude of 22.8, the second at
            // the peer's 22.81.
            idleUntil(() -> map.getMap().getOverlays().size() == 2);
            List<Overlay> markers = map.getMap().getOverlays();
            assertEquals(22.8, ((Marker) markers.get(0)).getPosition().latitude, 1e-9);
            assertEquals(22.81, ((Marker) markers.get(1)).getPosition().latitude, 1e-9);
        }
        // B goes offline and off the map, then the avatar comes
        idleUntil(() -> DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroupOnlineMembers(g.groupid).isEmpty());
        app.sendBroadcast(new Intent("NOTIFICATION_LOCATION_UPDATE"));
        MapView map = chat.findViewById(R.id.mapView);
        idleUntil(() -> map.getMap().getOverlays().size() == 1);
        // Resuming the loader lets the avatar download after its member has left; the test waits
        // until it is in the disk cache.
        ImageLoader.getInstance().resume();
        idleUntil(() -> ImageLoader.getInstance().getDiskCache().get(avatar) != null);
        // Keeps idling for half a second of wall-clock time after the avatar is cached, so the
        // test ends only after that window; nothing is asserted during it.
        long shown = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > shown);
    }
}
