// Stand-in for Baidu map SDK's OverlayOptions: base of the things that can be added to a BaiduMap.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class OverlayOptions {
    public Bundle extraInfo;
}
