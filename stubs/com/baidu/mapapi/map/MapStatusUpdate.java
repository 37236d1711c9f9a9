// Stands in for the Baidu map SDK's MapStatusUpdate.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    MapStatusUpdate() {
    }
}
