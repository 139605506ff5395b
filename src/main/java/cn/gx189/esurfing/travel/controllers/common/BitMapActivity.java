/*
 * Lets the logged-in user pick a location to share. It shows a Baidu map with one marker drawn
 * from the user's nickname and avatar, and a list of nearby points of interest. Each location
 * broadcast goes through the handler, which recenters the map on the app's current coordinates and
 * starts a reverse geocode whose POI list refills the adapter. Tapping a list item moves the
 * marker and the stored position to that spot instead. The send button snapshots the map, writes
 * it to a fixed JPEG file and returns the path, coordinates, text and image size to the caller as
 * the activity result.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.BaiduNearByAdapter;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 增加一个图片分享模块，分享位置
 */

public class BitMapActivity extends SXBaseActivity {

	/**
	 * Fixed snapshot location; every send reuses the same file, deleting the previous one before
	 * writing.
	 */
	private final static String IMAGE_FILE_LOCATION = "file:///sdcard/baidu.jpg";
	/**
	 * getPath() on this URI yields "/sdcard/baidu.jpg", the plain file path used for deleting,
	 * writing and the "url" extra.
	 */
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);

	private MapView mapView;
	private ListView mlistview;
	private BaiduNearByAdapter adapter;
	private List<PoiInfo> listData;
	/**
	 * Created with the activity and released in onDestroy; its results reach geoListener once
	 * initApplicationListenner registers it.
	 */
	private GeoCoder mSearch = GeoCoder.newInstance();
	/**
	 * Latitude and longitude both at 0 mean no position has been set yet, and the send button
	 * refuses to snapshot. A location fix or a tapped list item sets both.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Stays empty until a list item is tapped, and a location fix empties it again. While empty,
	 * toSaveBitmap takes the text from the first nearby POI, or sends it empty when there is none.
	 */
	private String address = "";
	private PoiInfo selectPoiInfo;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Kept so the marker bitmap can be rendered again from the same view once the avatar has
	 * loaded.
	 */
	private View mapPointView;
	/**
	 * One options object serves every marker placement; the map is cleared before it is re-added,
	 * so only one marker shows.
	 */
	private MarkerOptions markerOptions;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_common_baidu);
		super.initApplicationView();

		// 初始百度地图
		mapView = (MapView) findViewById(R.id.mapView);
		mlistview = (ListView) findViewById(R.id.mlistview);

		Application application = (Application) Application
				.getSharedInstance();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapView
				.getLayoutParams();
		// The map is three quarters as tall as the screen is wide, e.g. 1080 px wide gives 810 px.
		params.height = SXUtil.getScreenWidth() * 3 / 4;
		mapView.setLayoutParams(params);
		// 不显示百度地图缩放控件
		mapView.showZoomControls(false);
		mapView.showScaleControl(false);
		mapView.getMap().setBuildingsEnabled(true);
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(18));

		// 初始化自定义用户头像
		imageLoader = ImageLoader.getInstance();
		// The avatar is drawn with rounded corners of 30 dp, converted to pixels for the screen
		// density.
		options = new DisplayImageOptions.Builder()
				/** 是否缓存在sd */
				.cacheOnDisk(true)
				/** 图片地址为空时显示的图片 */
				.showImageForEmptyUri(R.drawable.headface_default2x)
				/** 加载失败后显示的图片 */
				.showImageOnFail(R.drawable.my_highlight)
				/** 指定图片显示的格式 */
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				/** 显示的方式，圆角图片 */
				.displayer(
						new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 30)))
				.build();

		// 添加用户默认头像位置
		mapPointView = getLayoutInflater().inflate(R.layout.view_map_point, null);
		((LinearLayout) mapPointView.findViewById(R.id.ll_avatar_container)).setBackgroundResource(R.drawable.map_pos_self2x);
		ImageView im_avatar = (ImageView) mapPointView
				.findViewById(R.id.im_avatar);
		TextView tv_nickname = (TextView) mapPointView
				.findViewById(R.id.tv_nickname);
		tv_nickname.setText(application.loginMember.nickname);
		// The marker gets an icon at once, so it can be placed even if the avatar never loads.
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromBitmap(getViewBitmap(mapPointView));
		markerOptions = new MarkerOptions().icon(bitmap);
		imageLoader.displayImage(application.loginMember.avatar, im_avatar,
				options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap avatarBitMap) {
						// The avatar is now in im_avatar inside mapPointView, so rendering the
						// view again puts the picture into the icon that later addOverlay calls
						// use.
						BitmapDescriptor bitmap = BitmapDescriptorFactory
								.fromBitmap(getViewBitmap(mapPointView));
						markerOptions.icon(bitmap);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

	}

	@Override
	protected void setupApplicationSkin() {
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		setTitle("位置共享");
		bt_top_right.setText("发送");

		listData = new ArrayList<PoiInfo>();
		adapter = new BaiduNearByAdapter(mContext, listData);
		mlistview.setAdapter(adapter);
		Application application = ((Application) Application
				.getSharedInstance());
		// This screen gets its coordinates only through NOTIFICATION_LOCATION_UPDATE broadcasts,
		// not from a return value here.
		application.startLocationService(true);
	}

	@Override
	protected void onPause() {
		// The map view is told about each lifecycle step, so its rendering pauses, resumes and is
		// released along with the activity.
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
		// Relies on initApplicationListenner having registered the receiver; unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(locationUpdateReceiver);
		mapView.onDestroy();
		mSearch.destroy();
		super.onDestroy();
	}

	@Override
	protected void initApplicationListenner() {
		// 发送位置
		bt_top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guards against sending before any fix or tap, while both coordinates still hold
				// their initial 0.
				if (latitude == 0 && longitude == 0) {
					NameToast.show(mContext, "请选择要分享的位置");
					return;
				} else {
					// The snapshot arrives asynchronously; toSaveBitmap runs in the callback and
					// finishes the activity.
					mapView.getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
						@Override
						public void onSnapshotReady(Bitmap bitmap) {
							// 保存图片
							toSaveBitmap(bitmap);
						}
					});
				}
			}
		});

		// 选择位置
		mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PoiInfo poiInfo = adapter.getItem(position);
				latitude = poiInfo.location.latitude;
				longitude = poiInfo.location.longitude;
				// The share text joins address and name with no separator, e.g. "X Road" and "Y
				// Park" give "X RoadY Park".
				address = poiInfo.address + poiInfo.name;
				// Clearing first removes the previous marker, so only the tapped spot is marked.
				mapView.getMap().clear();
				markerOptions.position(poiInfo.location);
				mapView.getMap().addOverlay(markerOptions);
				MapStatusUpdate mMapStatus = MapStatusUpdateFactory
						.newLatLng(poiInfo.location);
				mapView.getMap().setMapStatus(mMapStatus);
				adapter.setSelectPoiInfo(poiInfo);
			}
		});

		mSearch.setOnGetGeoCodeResultListener(geoListener);

		registerReceiver(locationUpdateReceiver, new IntentFilter(
				"NOTIFICATION_LOCATION_UPDATE")); // 接收广播

	}

	// 获取最新的坐标
	private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context cx, Intent data) {
			// The intent's extras are ignored; message 0 makes the handler read the coordinates
			// from the Application fields.
			mHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Message 0 handles a location fix. Any other message renders the marker icon again from
	 * mapPointView and adds it at its last position without clearing the map.
	 */
	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		// Each fix moves the map and marker and replaces any position and address picked from the
		// list. The reverse geocode then refills the list.
		if (msg.what == 0) {
			Application application = ((Application) Application
					.getSharedInstance());
			LatLng point = new LatLng(application.currentLatitude,
					application.currentLongitude);
			mapView.getMap().clear();
			markerOptions.position(point);
			mapView.getMap().addOverlay(markerOptions);
			MapStatus mMapStatus = new MapStatus.Builder().target(point).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(mMapStatus);
			mapView.getMap().setMapStatus(mMapStatusUpdate);
			latitude = application.currentLatitude;
			longitude = application.currentLongitude;
			// Emptying the address makes toSaveBitmap fall back to the first POI of the list this
			// geocode returns.
			address = "";
			// Asynchronous; the POIs arrive in onGetReverseGeoCodeResult below.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
		} else {
			// 自定义用户位置头像
			markerOptions.icon(BitmapDescriptorFactory
					.fromBitmap(getViewBitmap(mapPointView)));
			mapView.getMap().addOverlay(markerOptions);
		}
	}

	// 接收地址
	private OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
		// Forward geocoding is never requested here, so this callback has nothing to do.
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// The list is emptied before the result is checked, so a null or failed result leaves
			// it empty, and toSaveBitmap then sends empty text.
			listData.clear();
			if (result != null) {
				if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					listData.addAll(result.getPoiList());
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Only failed requests show anything; a successful response needs no handling on this
		// screen.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		}
	}

	/**
	 * 将布局转化为Bitmap
	 */
	private Bitmap getViewBitmap(View addViewContent) {
		addViewContent.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED lets the view take its natural size, and layout places it at
		// 0,0 so the drawing cache covers it fully.
		addViewContent.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());
		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		// The cache bitmap is copied, so the returned bitmap survives destroyDrawingCache on the
		// next line.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		addViewContent.destroyDrawingCache();
		return bitmap;
	}

	/**
	 * Writes the snapshot as a JPEG at quality 80 to the fixed file, then returns the result
	 * intent and finishes. If writing fails it shows a toast and the activity stays open.
	 */
	public void toSaveBitmap(Bitmap bitmap) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inTempStorage = new byte[100 * 1024];
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inSampleSize = 4;
			// Any earlier snapshot at the same path is removed before the new stream is opened.
			FileUtil.delete(imageUri.getPath());
			File file = new File(imageUri.getPath());
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			out.flush();
			out.close();

			Intent intent = new Intent();
			// The caller gets the trimmed file path, both coordinates, a text, and the width and
			// height as strings.
			intent.putExtra("url", imageUri.getPath().trim());
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);

			// With no tapped item this reads item 0; with an empty nearby list the text stays empty.
			if (address.equals("") && adapter.getCount() > 0) {
				intent.putExtra("text", adapter.getItem(0).address
						+ adapter.getItem(0).name);
			} else {
				intent.putExtra("text", address);
			}
			intent.putExtra("width", SXStringUtils.toString(Integer.valueOf(bitmap.getWidth())));
			intent.putExtra("height",
					SXStringUtils.toString(Integer.valueOf(bitmap.getHeight())));
			// Hands the intent back to the activity that started this one for a result.
			setResult(RESULT_OK, intent);
			finish();
		} catch (FileNotFoundException e) {
			NameToast.show(mContext, "截图失败...");
			e.printStackTrace();
		} catch (IOException e) {
			NameToast.show(mContext, "截图失败...");
			e.printStackTrace();
		}

	}
}
