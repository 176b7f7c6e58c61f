// Stand-in for Baidu map SDK's Overlay: something added to a BaiduMap, with the options it was made from.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    OverlayOptions options;

    public OverlayOptions getOptions() {
        return options;
    }

    public Bundle getExtraInfo() {
        return options.extraInfo;
    }

    public void remove() {
        map.overlays.remove(this);
    }
}
