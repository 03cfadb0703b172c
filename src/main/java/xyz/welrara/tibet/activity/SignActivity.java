/*
 * Shows one meeting, fetched by the intent's id extra, and lets the current user sign in to it.
 * Creation posts the id to the server, and the meeting reply fills the labels. That reply also
 * starts a geocode of the meeting place, which sets latitude and longitude and centers the map,
 * and it uses the time window to decide whether to ask the server if the user already signed. The
 * button then requests a location fix, and the location listener compares it with the geocoded
 * point before posting the sign-in. The progress dialog opened by the click is closed at every end
 * of that chain: too far, a failed fix, or the sign-in reply.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.Meeting;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.LocationUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class SignActivity extends BaseActivity {

    Toolbar toolbar;
    TextView nameView;
    TextView timeView;
    TextView placeView;
    MapView mapView;
    Button button;
    BaiduMap baiduMap;
    GeoCoder geoCoder;
    LocationUtil locationUtil;
    /**
     * Meeting id from the intent extra, 0 when the extra is absent; it is sent to fetch the
     * meeting and with both the check and sign-in posts.
     */
    int id;
    /**
     * Meeting place coordinates, written only by a successful geocode and read by the location
     * listener as the target of the distance check.
     */
    double latitude;
    double longitude;
    ProgressDialog progressDialog;
    Meeting meeting;
    /**
     * Handles the fix requested by the button: GPS and network fixes go to the distance check, and
     * every other location type ends the attempt with a toast.
     */
    BDLocationListener bdLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            switch (bdLocation.getLocType()) {
                case BDLocation.TypeGpsLocation:
                case BDLocation.TypeNetWorkLocation:
                    LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    LatLng place = new LatLng(latitude, longitude);
                    // DistanceUtil returns meters as a double and the cast truncates, so 199.8 m
                    // becomes 199 and passes while 200.3 m becomes 200 and is refused.
                    int meters = (int) DistanceUtil.getDistance(latLng, place);
                    // Signing in is only allowed within 200 meters of the meeting place
                    if (meters < 200)
                        addSign(UserUtil.getId(context), id);
                    else {
                        // The near branch leaves the dialog open; signListener closes it once the
                        // server answers.
                        progressDialog.cancel();
                        ToastUtil.show(context, "距离太远");
                    }
                    break;
                default:
                    progressDialog.cancel();
                    ToastUtil.show(context, "定位失败");
                    break;
            }
            // Stops updates after the first callback, so each button click yields one fix and at
            // most one sign-in post.
            locationUtil.stop(this);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        toolbar = findViewById(R.id.t);
        nameView = findViewById(R.id.tv1);
        timeView = findViewById(R.id.tv2);
        placeView = findViewById(R.id.tv3);
        mapView = findViewById(R.id.mv);
        button = findViewById(R.id.b);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is made per click and kept in the field so the location and sign-in
                // callbacks can cancel it.
                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在签到中");
                progressDialog.show();
                locationUtil.start(bdLocationListener);
            }
        });
        baiduMap = mapView.getMap();
        geoCoder = GeoCoder.newInstance();
        // Only forward geocoding is used here; the reverse callback does nothing.
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                // A null result or any error code leaves latitude and longitude unchanged.
                if (geoCodeResult == null || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR)
                    ToastUtil.show(context, "检索失败");
                else {
                    latitude = geoCodeResult.getLocation().latitude;
                    longitude = geoCodeResult.getLocation().longitude;
                    // Zoom 17 centers the map closely on the place, and the my-location marker is
                    // drawn at the meeting place itself, with zero accuracy and direction, not at
                    // the device.
                    animateMapStatus(new LatLng(latitude, longitude), 17);
                    setMyLocationData(0, 0, latitude, longitude);
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

            }
        });
        // The click listener above reads this field only when clicked, so assigning it after the
        // listener is set is enough.
        locationUtil = new LocationUtil();
        id = getIntent().getIntExtra("id", 0);
        getMeeting(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView gets each lifecycle call so the map resumes, pauses and is released together
        // with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Releases the geocoder created in onCreate.
        geoCoder.destroy();
    }

    /**
     * Asks the server for one meeting; the reply is handled by meetingListener.
     */
    private void getMeeting(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        HttpUtil.post("http://203.0.113.1:80/xz/get_meetingbyid", map, meetingListener);
    }

    RequestListener meetingListener = new RequestListener() {
        @Override
        public void onFailure(String msg) {
            ToastUtil.show(context, msg);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An error value of 0 means the meeting object is present; any other value only
                // shows a toast and leaves the labels unfilled.
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    meeting = new Gson().fromJson(jsonObject.getJSONObject("meeting").toString(), Meeting.class);
                    nameView.setText(getResources().getString(R.string.sign_name) + meeting.getName());
                    // Expects times that begin with yyyy-MM-dd HH:mm:ss; the first 16 characters
                    // show date, hour and minute, while the parse below takes 19 to include
                    // seconds.
                    timeView.setText(getResources().getString(R.string.sign_time) + meeting.getStartTime().substring(0, 16) + "——" + meeting.getEndTime().substring(0, 16));
                    placeView.setText(getResources().getString(R.string.sign_place) + meeting.getPlace());
                    GeoCodeOption geoCodeOption = new GeoCodeOption();
                    // Limits the geocode to the city given here and uses the meeting's place text
                    // as the address; the result arrives in the geocoder listener set in onCreate.
                    geoCodeOption.city("山南");
                    geoCodeOption.address(meeting.getPlace());
                    geoCoder.geocode(geoCodeOption);
                    // Parsed in the device's default time zone, so the server's wall-clock times
                    // are compared with the local current time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    long startTime = simpleDateFormat.parse(meeting.getStartTime().substring(0, 19)).getTime();
                    long endTime = simpleDateFormat.parse(meeting.getEndTime().substring(0, 19)).getTime();
                    // Sign-in is open from one hour before the start until the end of the meeting
                    if (startTime > System.currentTimeMillis()) {
                        // Example: a start 40 minutes away is under one hour, so the sign check
                        // runs; a start two hours away hides the button.
                        if (startTime - System.currentTimeMillis() < DateUtils.HOUR_IN_MILLIS)
                            checkSign(UserUtil.getId(context), id);
                        else
                            button.setVisibility(View.INVISIBLE);
                    } else {
                        // Once the meeting has started, sign-in stays possible until the end time
                        // passes; after that the button is hidden without asking the server.
                        if (endTime < System.currentTimeMillis())
                            button.setVisibility(View.INVISIBLE);
                        else
                            checkSign(UserUtil.getId(context), id);
                    }
                } else
                    ToastUtil.show(context, "获取失败");
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            } catch (ParseException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Asks the server whether this user already signed in; checkListener shows the button only
     * when the reply says not yet.
     */
    private void checkSign(int userId, int meetingId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("meetingId", meetingId + "");
        HttpUtil.post("http://203.0.113.1:80/xz/check_sign", map, checkListener);
    }

    RequestListener checkListener = new RequestListener() {
        @Override
        public void onFailure(String msg) {
            // Every failure path hides the button, so sign-in is offered only after a confirmed
            // not-yet-signed reply.
            button.setVisibility(View.INVISIBLE);
            ToastUtil.show(context, msg);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    boolean sign = jsonObject.getBoolean("sign");
                    if (sign)
                        button.setVisibility(View.INVISIBLE);
                    else
                        button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                    ToastUtil.show(context, "检查失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                button.setVisibility(View.INVISIBLE);
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Posted only after the distance check passed; signListener handles the reply and closes the
     * dialog.
     */
    private void addSign(int userId, int meetingId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("meetingId", meetingId + "");
        HttpUtil.post("http://203.0.113.1:80/xz/sign_add", map, signListener);
    }

    RequestListener signListener = new RequestListener() {
        @Override
        public void onFailure(String msg) {
            progressDialog.cancel();
            ToastUtil.show(context, msg);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    // Hiding the button on success stops a second sign-in from this screen.
                    button.setVisibility(View.INVISIBLE);
                    ToastUtil.show(context, "签到成功");
                } else
                    ToastUtil.show(context, "签到失败");
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Reached after the success toast, the failure toast and a JSON error alike.
            progressDialog.cancel();
        }
    };

    /**
     * Moves the camera with animation to the given point and zoom.
     */
    private void animateMapStatus(LatLng latLng, float zoom) {
        MapStatus mapStatus = new MapStatus.Builder().target(latLng).zoom(zoom).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    private void setMyLocationData(float accuracy, float direction, double latitude, double longitude) {
        MyLocationData myLocationData = new MyLocationData.Builder()
                .accuracy(accuracy)
                .direction(direction)
                .latitude(latitude)
                .longitude(longitude)
                .build();
        // My-location display is switched on at each call before the data is set.
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMyLocationData(myLocationData);
    }
}
