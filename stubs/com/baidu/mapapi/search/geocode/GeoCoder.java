// Stands in for the Baidu search SDK's GeoCoder: answers on the main thread from the places handed to setPlaces.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static List<PoiInfo> places = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static void setPlaces(List<PoiInfo> handed) {
        places = new ArrayList<>(handed);
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    // The city of the nearest handed place.
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng point = option.location;
        PoiInfo nearest = null;
        double best = Double.MAX_VALUE;
        for (PoiInfo place : places) {
            if (place.location == null || place.city == null) {
                continue;
            }
            double dLat = place.location.latitude - point.latitude;
            double dLng = place.location.longitude - point.longitude;
            // Squared differences in degrees, not metres along the ground; they only rank the
            // places, with no network lookup as in the SDK.
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        if (nearest == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            // Only the city is filled in, where the SDK's result also carries province, district
            // and street.
            result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            result.addressDetail.city = nearest.city;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
