// Stands in for the Baidu map SDK sample's PoiOverlay: one marker per place of a PoiResult.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay implements BaiduMap.OnMarkerClickListener {
    private static final int MAX_MARKERS = 10;

    private final BaiduMap map;
    private final List<Marker> markers = new ArrayList<>();
    private PoiResult result;

    public PoiOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(PoiResult result) {
        this.result = result;
    }

    public PoiResult getPoiResult() {
        return result;
    }

    // Markers are kept at the index of their place; a place without location keeps a null.
    public final void addToMap() {
        List<PoiInfo> places = result.getAllPoi();
        for (int i = 0; i < places.size() && i < MAX_MARKERS; i++) {
            PoiInfo place = places.get(i);
            markers.add(place.location == null ? null
                    : (Marker) map.addOverlay(new MarkerOptions().position(place.location)));
        }
    }

    /**
     * Does nothing here; the map is not zoomed to the markers.
     */
    public void zoomToSpan() {
    }

    public boolean onPoiClick(int index) {
        return false;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        int index = markers.indexOf(marker);
        return index >= 0 && onPoiClick(index);
    }
}
