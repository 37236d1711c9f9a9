// Stands in for the Baidu map SDK's InfoWindow.
package com.baidu.mapapi.map;

public class InfoWindow {
}
