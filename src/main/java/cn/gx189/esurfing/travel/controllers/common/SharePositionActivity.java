/*
 * Shows a map centred on a shared position passed in the "latitude" and "longitude" extras. The
 * position is marked with a pin drawn from an inflated layout that holds the logged-in member's
 * avatar and nickname. The pin layout is rendered to a bitmap once at startup and again when the
 * avatar finishes loading, and each time the result replaces the icon on the shared markerOptions.
 * Each "NOTIFICATION_LOCATION_UPDATE" broadcast posts message 0, which adds an overlay at the
 * extras' coordinates and moves the map there. The map view follows the activity's pause, resume
 * and destroy calls.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 共享的位置
 */
public class SharePositionActivity extends SXBaseActivity {

    private MapView mapView;
    private View mapPointView;
    private PoiInfo selectPoiInfo;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * IMAGE_FILE_LOCATION is a compile-time constant, so this instance initializer sees its value
     * even though it is declared below.
     */
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/baidu.jpg";
    /**
     * Both stay 0 if the extras are missing, which puts the pin at latitude 0, longitude 0.
     */
    private double latitude = 0, longitude = 0;
    private String address = "";
    private MarkerOptions markerOptions;

    @Override
    protected void initApplicationView() {
        this.setContentView(R.layout.activity_common_share_position);
        super.initApplicationView();
        Application application = (Application) Application.getSharedInstance();
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        mapView.getMap().setBuildingsEnabled(true);
        // Zoom level 18 is set once here, before any position is known.
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(18.0f));
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.headface_default2x)
                .showImageOnFail(R.drawable.my_highlight)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 30))).build();
        mapPointView = this.getLayoutInflater().inflate(R.layout.view_map_point, null);
        LinearLayout ll_avatar_container = (LinearLayout) mapPointView.findViewById(R.id.ll_avatar_container);
        ll_avatar_container.setBackgroundResource(R.drawable.map_pos_self2x);
        final ImageView im_avatar = (ImageView) mapPointView
                .findViewById(R.id.im_avatar);
        TextView tv_nickname = (TextView) mapPointView
                .findViewById(R.id.tv_nickname);
        // loginMember must already be set when this screen opens; its nickname and avatar fill the
        // pin layout.
        tv_nickname.setText(application.loginMember.nickname);

        // A first icon is rendered at once, so the marker has one even if the avatar never loads.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getViewBitmap(mapPointView));
        markerOptions = new MarkerOptions().icon(bitmap);

        imageLoader.displayImage(application.loginMember.avatar,
                im_avatar, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap avatarBitMap) {
                        // The avatar is now inside im_avatar, so the layout is rendered again and
                        // the new icon replaces the old one on markerOptions for every later
                        // addOverlay.
                        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getViewBitmap(mapPointView));
                        markerOptions.icon(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        this.setTitle("共享的位置");
        ((Application) Application.getSharedInstance()).startLocationService(true);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in initApplicationListenner is removed before the map view is
        // destroyed, so no broadcast can post a message that touches the map afterwards.
        unregisterReceiver(locationUpdateReceiver);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void initApplicationListenner() {
        this.registerReceiver(locationUpdateReceiver, new IntentFilter(
                "NOTIFICATION_LOCATION_UPDATE"));
    }

    /**
     * 定位信息更新广播接收器
     */
    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);
        if (msg.what == 0) {
            // The position comes from the intent extras, not from the broadcast, so every update
            // adds another overlay at the same point and re-centres the map on it.
            LatLng point = new LatLng(latitude, longitude);
            markerOptions.position(point);
            mapView.getMap().addOverlay(markerOptions);
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(point)
                    .build();
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
                    .newMapStatus(mMapStatus);
            mapView.getMap().setMapStatus(mMapStatusUpdate);

        } else {
            // Any other message re-renders the pin layout and adds an overlay at the position last
            // given to markerOptions.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(mapPointView)));
            mapView.getMap().addOverlay(markerOptions);
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request,
                                   SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        }
    }

    /**
     * 获得一个自定义布局的bitmap
     *
     * @param addViewContent
     * @return
     */
    private Bitmap getViewBitmap(View addViewContent) {
        addViewContent.setDrawingCacheEnabled(true);

        // Measuring both sides with UNSPECIFIED lets the inflated layout take its natural size,
        // and layout() then places it at the origin with that size. The layout is never attached
        // to a window, so without these two steps it would have no size to draw into the cache.
        addViewContent.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        addViewContent.layout(0, 0,
                addViewContent.getMeasuredWidth(),
                addViewContent.getMeasuredHeight());

        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        // The result is taken through Bitmap.createBitmap before destroyDrawingCache discards the
        // view's cache.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        addViewContent.destroyDrawingCache();

        return bitmap;
    }
}
