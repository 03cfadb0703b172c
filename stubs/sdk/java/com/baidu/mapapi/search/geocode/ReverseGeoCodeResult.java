// Stand-in for the map SDK's reverse geocoding result (the app never asks for one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Empty here, unlike the real result, which carries the address found.
 */
public class ReverseGeoCodeResult extends SearchResult {
}
