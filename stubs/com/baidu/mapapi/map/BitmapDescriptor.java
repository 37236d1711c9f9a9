// Stands in for the Baidu map SDK's BitmapDescriptor.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
