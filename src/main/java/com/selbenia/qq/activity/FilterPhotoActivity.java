/*
 * Shows a photo in a square GPU preview so the user can pick a filter and attach labels, place and
 * note before sending. The "key" extra fetches the bitmap from PhotoBitmapFactory, and the "type"
 * extra picks which label panel (d, e, f, b or g) is shown and wired. Tags come back from
 * SearchActivity through onActivityResult, and city names come from Baidu reverse geocoding of the
 * intent's coordinates. All values collect in one PhotoModel. On confirm the filtered bitmap is
 * saved as a draft under the key, and SendActivity receives the draft path and the model.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.FilterAdapter;
import com.selbenia.qq.gpuimage.GPUImageFilter;
import com.selbenia.qq.gpuimage.GPUImageFilterTools;
import com.selbenia.qq.gpuimage.GPUImageHighlightShadowFilter;
import com.selbenia.qq.gpuimage.GPUImagePosterizeFilter;
import com.selbenia.qq.gpuimage.GPUImageRGBFilter;
import com.selbenia.qq.gpuimage.GPUImageSaturationFilter;
import com.selbenia.qq.gpuimage.GPUImageSepiaFilter;
import com.selbenia.qq.gpuimage.GPUImageToneCurveFilter;
import com.selbenia.qq.gpuimage.GPUImageView;
import com.selbenia.qq.gpuimage.GPUImageVignetteFilter;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.PhotoBitmapFactory;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.HorizontalListView;

/**
 * 裁剪照片界面
 */
public class FilterPhotoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read once in initView and used as both width and height of the preview frame.
	 */
	private int windowWidth;//手机的宽度
	private Context context;
	private TextView remark;//填写备注
	private GPUImageView cutphoto;//照片预览
	private ImageView cancle;//取消按钮
	private ImageView  confirm;//确认按钮
	/**
	 * Request codes for SearchActivity; onActivityResult uses them to decide which view and
	 * PhotoModel field receives the returned tag.
	 */
	public static int FROMREMARK = 1;
	public static int FROMSHOP = 2;
	public static int FROMFOOD = 3;
	public static int FROMFENGJING = 4;
	public static int FROMJOURNEYPLACE =5;
	public static int FROMJOURNEY =6;
	public static int FROMBABY =7;
	/**
	 * Built in initView with defaults; every panel, geocode result and SearchActivity result
	 * writes into this one instance, which is passed to SendActivity.
	 */
	PhotoModel pm;
	private FrameLayout frame;
	
	private TextView shop,journeyplace,food,fengjing,time,place,baby,fenxiangplace,journey;
	private RelativeLayout shopArea,journeyplaceArea,foodArea,fengjingArea,placeArea,babyArea,fenxiangplaceArea,journeyArea;
	
	private HorizontalListView filterListView;
	private FilterAdapter filterAdapter;
	private ProgressBar progressBar;
	/**
	 * Created in initView and released in onDestroy; the reverse-geocode listener set on it runs
	 * later and asynchronously.
	 */
	private GeoCoder mSearch = null; // 搜索模块
	private String type;
	Bitmap bitmap=null;
	/**
	 * One key serves three uses: the PhotoBitmapFactory lookup, the draft file name and the
	 * model's pid.
	 */
	private String bitmapKey = "";
	private GPUImageFilter mFilter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_photo);
		initView();
		
		ActivityUtils.getInstance().pushOneActivity(this);
	}
	private void initView() {
		context = this;
		type = getIntent().getStringExtra("type");
		cutphoto = (GPUImageView) findViewById(R.id.photo);
		mSearch = GeoCoder.newInstance();
		
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			// Both failure paths clear duringLocationSearch so the user can tap again. Only panels
			// f and b ever start a lookup.
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					Toast.makeText(context,
							"获取不到位置" , Toast.LENGTH_LONG)
							.show();
					duringLocationSearch=false;
					return;
				}
				String city = result.getAddressDetail().city;
				
				// An empty city (after trim) only shows a toast, so the model's place keeps its
				// earlier value.
				if(city.trim().equals("")){
					Toast.makeText(context,
							"获取不到位置", Toast.LENGTH_LONG)
							.show();
				}else{
					// Which label shows the city depends on type; pm.setPlace runs in both cases.
					if(type.equals("f")){
						place.setText(city);
					}else if(type.equals("b")){
						fenxiangplace.setText(city);
					}
					pm.setPlace(city);
				}
				duringLocationSearch = false;
			}
		});
		
		// Each branch wires only its own panel, and the other panels' views stay null. Because
		// only these areas get this as a click listener, onClick never receives an id from a panel
		// that was not set up.
		if(type.equals("d")){
			LinearLayout meishi = (LinearLayout)findViewById(R.id.meishi);
			meishi.setVisibility(View.VISIBLE);
			
			shop =(TextView)findViewById(R.id.shop);
			shopArea = (RelativeLayout) findViewById(R.id.shop_area);
			shopArea.setOnClickListener(this);
			
			food=(TextView)findViewById(R.id.food);
			foodArea = (RelativeLayout) findViewById(R.id.food_area);
			foodArea.setOnClickListener(this);
		}else if(type.equals("e")){
			LinearLayout _fengjing = (LinearLayout)findViewById(R.id._fengjing);
			_fengjing.setVisibility(View.VISIBLE);

			fengjing=(TextView)findViewById(R.id.fengjing);
			fengjingArea = (RelativeLayout) findViewById(R.id.fengjing_area);
			fengjingArea.setOnClickListener(this);
		}else if(type.equals("f")){
			LinearLayout qinzi = (LinearLayout)findViewById(R.id.qinzi);
			qinzi.setVisibility(View.VISIBLE);
			
			place =(TextView)findViewById(R.id.place);
			placeArea = (RelativeLayout) findViewById(R.id.place_area);
			placeArea.setOnClickListener(this);
			
			baby=(TextView)findViewById(R.id.baby);
			babyArea = (RelativeLayout) findViewById(R.id.baby_area);
			babyArea.setOnClickListener(this);
		}else if(type.equals("b")){
			LinearLayout fenxiang = (LinearLayout)findViewById(R.id.fenxiang);
			fenxiang.setVisibility(View.VISIBLE);

			fenxiangplace=(TextView)findViewById(R.id.fenxiangplace);
			fenxiangplaceArea = (RelativeLayout) findViewById(R.id.fenxiangplace_area);
			fenxiangplaceArea.setOnClickListener(this);
			
			//设置照片时间
			time=(TextView)findViewById(R.id.time);
		}else if(type.equals("g")){
			LinearLayout huodong = (LinearLayout)findViewById(R.id.huodong);
			huodong.setVisibility(View.VISIBLE);
			
			journeyplace =(TextView)findViewById(R.id.journeyplace);
			journeyplaceArea = (RelativeLayout) findViewById(R.id.journeyplace_area);
			journeyplaceArea.setOnClickListener(this);
			
			journey =(TextView)findViewById(R.id.journey);
			journeyArea = (RelativeLayout) findViewById(R.id.journey_area);
			journeyArea.setOnClickListener(this);
			
		}
		
		// Sets the frame to screen width by screen width, so a 1080-pixel-wide screen gives a
		// 1080x1080 preview.
		frame  =(FrameLayout) findViewById(R.id.frame);
		windowWidth = ScreenUtils.getScreenWidth(this);
		LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) frame
				.getLayoutParams();
		frameParams.width = windowWidth;
		frameParams.height = windowWidth;
		frame.setLayoutParams(frameParams);
		
		bitmapKey = getIntent().getStringExtra("key");
		// The bitmap must already be in PhotoBitmapFactory under this key; saveImage removes it
		// later.
		bitmap = PhotoBitmapFactory.get(bitmapKey);
		cutphoto.setImage(bitmap);
		
		//照片滤镜列表
		filterListView = (HorizontalListView) findViewById(R.id.filterListView);
		filterAdapter = new FilterAdapter(context,type);
		filterListView.setAdapter(filterAdapter);
		filterListView.setOnItemClickListener(new filterItemListener());
		
		//初始化模型
		pm = new PhotoModel();
		// The cast truncates altitude, so 45.9 is stored as "45".
		int altitude = (int)getIntent().getDoubleExtra("altitude", 0.0);
		pm.setAltitude(altitude+"");
		pm.setLabel("");
		// Coordinates are kept as strings (a missing extra gives "0.0"). The place clicks turn
		// them back into doubles with Double.parseDouble for the geocoder.
		pm.setLatitude(getIntent().getDoubleExtra("latitude", 0.0)+"");
		pm.setLogitude(getIntent().getDoubleExtra("longitude", 0.0)+"");
		pm.setNote("");
		pm.setPlace("");
		// A missing "time" extra falls back to the moment this screen opens.
		pm.setTime(getIntent().getLongExtra("time", System.currentTimeMillis()));
		if(type.equals("b")){
			// Only panel b has a time view, so the time is formatted and shown only for that type.
			time.setText(DateUtils.MillstoDateType2(pm.getTime()));
		}
		
		remark = (TextView) findViewById(R.id.remark);
		remark.setOnClickListener(this);
		
		confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);

		cancle = (ImageView) findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Set when the place_area lookup starts and cleared by the listener. It stops a second lookup
	 * from being sent while one is pending.
	 */
	private boolean duringLocationSearch = false;
	
	public void onClick(View v) {
		switch (v.getId()) {
		//保存截图
		case R.id.confirm:
			// confirm is disabled only after saveImage returns. After an OutOfMemoryError the
			// button stays enabled and the user can retry.
			progressBar.setVisibility(View.VISIBLE);
			
			try{
				saveImage();
				confirm.setEnabled(false);
				progressBar.setVisibility(View.GONE);
				Intent intent = new Intent(context,SendActivity.class);
				intent.putExtra("path", pm.getCutPhotoPath());
				intent.putExtra("photo", pm);
				// The type is passed on exactly as it came in, not read from the field.
				intent.putExtra("type", getIntent().getStringExtra("type"));
				startActivity(intent);
			}catch(OutOfMemoryError e){
				progressBar.setVisibility(View.GONE);
				Toast.makeText(context, "内存不足，请关闭一些应用程序后再试", Toast.LENGTH_SHORT).show();
			}
			
			break;
		//添加备注
		case R.id.remark:
			Intent remarkIntent = new Intent(context,SearchActivity.class);
			remarkIntent.setFlags(FROMREMARK);
			remarkIntent.putExtra("type", type);
			startActivityForResult(remarkIntent, FROMREMARK);
			break;
		//添加餐馆名
		case R.id.shop_area:
			Intent shopIntent = new Intent(context,SearchActivity.class);
			shopIntent.setFlags(FROMSHOP);
			startActivityForResult(shopIntent, FROMSHOP);
			break;	
		//添加美食标签
		case R.id.food_area:
			Intent foodIntent = new Intent(context,SearchActivity.class);
			foodIntent.setFlags(FROMFOOD);
			startActivityForResult(foodIntent, FROMFOOD);
			break;	
		//添加风景地点
		case R.id.fengjing_area:
			Intent fengjingIntent = new Intent(context,SearchActivity.class);
			fengjingIntent.setFlags(FROMFENGJING);
			startActivityForResult(fengjingIntent, FROMFENGJING);
			break;					
		//添加亲子照片的位置
		case R.id.place_area:
			// Tapping toggles. While the label still reads 显示位置 a lookup is started; otherwise the
			// shown place and the model's place are cleared.
			if(place.getText().toString().equals("显示位置")){
				if(!duringLocationSearch){
					LatLng ll = new LatLng(Double.parseDouble(pm.getLatitude()), Double.parseDouble(pm.getLogitude()));
					// The call returns at once; the city arrives later in
					// onGetReverseGeoCodeResult.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
					duringLocationSearch = true;
				}else{
					Toast.makeText(context, "正在查询照片地址，请稍候",
							Toast.LENGTH_SHORT).show();
				}
			}
			else{
				place.setText("显示位置");
				pm.setPlace("");
			}
			
			break;
			//添加亲子照片的标签
		case R.id.baby_area:
			Intent babyIntent = new Intent(context,SearchActivity.class);
			babyIntent.setFlags(FROMBABY);
			startActivityForResult(babyIntent, FROMBABY);
			break;		
		case R.id.fenxiangplace_area:
			// Uses the same toggle on the b panel, and the listener writes the city to
			// fenxiangplace.
			if(fenxiangplace.getText().toString().equals("显示位置")){
				LatLng ll = new LatLng(Double.parseDouble(pm.getLatitude()), Double.parseDouble(pm.getLogitude()));
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
			}
			else{
				fenxiangplace.setText("显示位置");
				pm.setPlace("");
			}
			break;
		case R.id.journey_area:
			Intent journeyIntent = new Intent(context,SearchActivity.class);
			journeyIntent.setFlags(FROMJOURNEY);
			startActivityForResult(journeyIntent, FROMJOURNEY);
			break;		
		case R.id.journeyplace_area:
			Intent journeyplaceIntent = new Intent(context,SearchActivity.class);
			journeyplaceIntent.setFlags(FROMJOURNEYPLACE);
			startActivityForResult(journeyplaceIntent, FROMJOURNEYPLACE);
			break;		
		case R.id.cancle:
			// Returns result code 2 to the caller before closing.
			setResult(2);
			finish();
			break;
			
		default:
			break;

		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10 is handled. Any other code, or a null "tag", leaves the views and
		// the model unchanged.
		if(resultCode==10){
			if(requestCode==FROMREMARK){
				if(data.getStringExtra("tag")!=null){
					remark.setText(data.getStringExtra("tag"));
					// The remark sets the note; shop, fengjing and journeyplace set the place;
					// food, journey and baby set the label.
					pm.setNote(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMSHOP){
				if(data.getStringExtra("tag")!=null){
					shop.setText(data.getStringExtra("tag"));
					pm.setPlace(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMFOOD){
				if(data.getStringExtra("tag")!=null){
					food.setText(data.getStringExtra("tag"));
					pm.setLabel(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMFENGJING){
				if(data.getStringExtra("tag")!=null){
					fengjing.setText(data.getStringExtra("tag"));
					pm.setPlace(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMJOURNEYPLACE){
				if(data.getStringExtra("tag")!=null){
					journeyplace.setText(data.getStringExtra("tag"));
					pm.setPlace(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMJOURNEY){
				if(data.getStringExtra("tag")!=null){
					journey.setText(data.getStringExtra("tag"));
					pm.setLabel(data.getStringExtra("tag"));
				}
			}else if(requestCode==FROMBABY){
				if(data.getStringExtra("tag")!=null){
					baby.setText(data.getStringExtra("tag"));
					pm.setLabel(data.getStringExtra("tag"));
				}
			}
			
		}
	}

	//保存图片，并且得到对应的路径
	private void saveImage(){
		String DRAFTPATH = Environment.getExternalStorageDirectory()
				+ "/quanquan/photos/draft/";//草稿文件夹
		// Renders the current filter into a new bitmap, which is why confirm guards against
		// OutOfMemoryError.
		Bitmap bitmap = cutphoto.getBitmapWithFilterApplied();
		ImageUtils.saveDraft(bitmapKey,bitmap);
		
		// After this the bitmap is no longer held under this key, though the preview still shows
		// it.
		PhotoBitmapFactory.remove(bitmapKey);
		//草稿
		String path = DRAFTPATH + bitmapKey +".raw";
		pm.setCutPhotoPath(path);
		pm.setPid(bitmapKey);
	}
	
	/**
	 * Maps list positions 0 to 7 to filters. Any other position skips the switch and reapplies the
	 * previous mFilter.
	 */
	class filterItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
				case 0:
					mFilter = (GPUImageFilterTools.chooseFilter(context,GPUImageFilterTools.FilterType.NORMAL));
					break;
				case 1:
					mFilter = (new GPUImageSepiaFilter());
					break;
				case 2:
					mFilter = (new GPUImagePosterizeFilter(12));
					break; 
				case 3:                                   
					mFilter = (new GPUImageSaturationFilter(.6f));
					break;
				case 4:
					// A curve with four control points is applied only to the blue channel.
					PointF[] pointFs = new PointF[4];

		            pointFs[0] = new PointF(0.0f, 0.0f);
		            pointFs[1] = new PointF(0.5f, 0.8f);
		            pointFs[2] = new PointF(1.0f, 0.75f);
		            pointFs[3] = new PointF();
					GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
					gpuImageToneCurveFilter.setBlueControlPoints(pointFs);
					mFilter = gpuImageToneCurveFilter;
					break;  
				case 5:
					mFilter = (new GPUImageHighlightShadowFilter(0f,0.2f));
					break;  
				case 6:
					mFilter = (new GPUImageRGBFilter(1f,0.7f,1f));
					break; 
				case 7:
					mFilter = (new GPUImageVignetteFilter(new PointF(0.5f, 0.5f),
                            new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
					break;
			}
			
			
			// requestRender redraws the preview with the new filter. The adapter then highlights
			// the chosen position and refreshes the list.
			cutphoto.setFilter(mFilter);
			cutphoto.requestRender();
			filterAdapter.setSelection(position);
			filterAdapter.notifyDataSetChanged();
		}
		
	}
	

	@Override
	protected void onDestroy() {
		// Releases the geocoder before the activity is torn down, so no result arrives after
		// destruction.
		mSearch.destroy();
		super.onDestroy();
	}
}
