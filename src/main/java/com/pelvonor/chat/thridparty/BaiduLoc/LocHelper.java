/*
 * Gets one location fix through LocationService, saves its latitude and longitude in
 * PreferenceManager, and uploads the fix with its address parts to the server as a signed GET on
 * the Volley queue. The constructor registers the listener once. start sets the callback and
 * starts the service, and the listener stops the service on the first fix, so each start yields
 * one report. destroy unregisters the listener.
 */
package com.pelvonor.chat.thridparty.BaiduLoc;

import android.Manifest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocHelper {

    public String[] permissionMustNeedManifest;
    public LocationService locationService;
    /**
     * Optional. Every notification below checks it for null, and start() without an argument sets
     * it to null.
     */
    private LocCallBack locCallBack;
    private MyLocationListener mListener;

    public LocHelper() {
        permissionMustNeedManifest = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        locationService = new LocationService(MyApplication.applicationContext);
        mListener = new MyLocationListener();
        locationService.registerListener(mListener);
    }

    public void start() {
        // Clears any callback left from an earlier start, so this fix is saved and uploaded but
        // not reported.
        start(null);
    }

    public void start(LocCallBack locCallBack) {
        setLocCallBack(locCallBack);
        //-----------location config ------------
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();// 定位SDK
    }

    public void setLocCallBack(LocCallBack locCallBack) {
        this.locCallBack = locCallBack;
    }

    public void stop() {
        locationService.stop();
    }

    public void destroy() {
        // Only unregisters the listener; the service itself is stopped by stop() or by the
        // listener after a fix.
        locationService.unregisterListener(mListener);
    }

    /**
     * String.valueOf turns a null part into the text "null" before UTF-8 URL encoding, so a
     * missing address field is sent as that text instead of throwing; a space becomes "+".
     */
    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }


    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            Log.e("doRequestLoc", "onReceiveLocation: code :" + location.getLocType());
            // Stopping before any processing makes this the only fix handled for the current
            // start, whatever its outcome.
            stop();
            try {
                int loctype = location.getLocType();
                // Only these four location types count as a usable fix; any other type goes
                // straight to locFailed.
                if (loctype == 61 || loctype == 66 || loctype == 68 || loctype == 161) {
                    double latitude = location.getLatitude();
                    // Saved before the upload, so the stored coordinates change even if the
                    // request later fails.
                    PreferenceManager.getInstance().setLatitude(String.valueOf(latitude));
                    double longitude = location.getLongitude();
                    PreferenceManager.getInstance().setLongitude(String.valueOf(longitude));
                    location.getRadius();
                    System.out.println("latitude == " + latitude);
                    System.out.println("longitude == " + longitude);
                    location.getCoorType();
                    String addr = location.getAddrStr();
                    String country = location.getCountry();
                    String province = location.getProvince();
                    String city = location.getCity();
                    String district = location.getDistrict();
                    String street = location.getStreet();
                    String locationDescribe = location.getLocationDescribe();
                    long time = System.currentTimeMillis() / 1000;
                    // The digest input is the fixed prefix followed by the values joined with no
                    // separators, so latitude 31.2 and longitude 121.5 contribute "31.2121.5". The
                    // order latitude, longitude, province, city, address, time determines the
                    // result.
                    String key = OtherUtils.md5_code("locate!e_e.@—@" + latitude + longitude + province + city + addr + time);
                    String api = ApiUtils.getApiUserLocate("&x=" + latitude +
                            "&y=" + longitude +
                            "&address=" + enc(addr) +
                            "&time=" + time +
                            "&key=" + key +
                            "&country=" + enc(country) +
                            "&province=" + enc(province) +
                            "&city=" + enc(city) +
                            "&district=" + enc(district) +
                            "&street=" + enc(street) +
                            "&describe=" + enc(locationDescribe)
                    );
                    // The response body is not inspected; any successful response counts as
                    // completion.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(api, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (locCallBack != null) locCallBack.locComplete();
                                Log.e("doRequestLoc", "onReceiveLocation:  locComplete");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            if (locCallBack != null) locCallBack.locFailed();
                            Log.e("doRequestLoc", "onReceiveLocation: error :" + error.getMessage());
                        }
                    });
                    MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
                } else {
                    if (locCallBack != null) locCallBack.locFailed();
                    Log.e("doRequestLoc", "onReceiveLocation:  locFailed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (locCallBack != null) locCallBack.locFailed();
                Log.e("doRequestLoc", "onReceiveLocation:  locFailed " + e.getMessage());
            }
        }
    }


    /**
     * Receives locComplete when the upload gets a response, and locFailed for an unusable fix, a
     * failed request or an exception while preparing it.
     */
    public interface LocCallBack {
        void locComplete();

        void locFailed();
    }
}
