/*
 * Static helpers for UI and app setup: sizing a ListView to fit all its rows, converting between
 * bitmaps and JPEG bytes, choosing an image URL by its extension, and checking or opening the
 * app's permissions. Each method works on its own, and none keeps state.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import carinfo.cjspd.com.carinfo.R;

import java.io.ByteArrayOutputStream;

public class AppUtil {

    /**
     * Adds up the measured height of every row the adapter builds and sets that sum as the list
     * height. Example: rows of 40, 60 and 40 px give 140. Width is forced to MATCH_PARENT. Nothing
     * changes if the list has no layout params yet.
     */
    public static void setLvHeight(ListView lv, BaseAdapter adapter) {
        if (lv == null || adapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            View listItem = adapter.getView(index, null, lv);
            if (listItem != null) {
                // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = totalHeight;
            lv.setLayoutParams(params);
        }
    }

    public static Bitmap Bytes2Bitmap(byte[] dataBytes) {
        // An empty array gives null; otherwise BitmapFactory decodes the bytes, and it also
        // returns null for bytes it cannot decode.
        if (dataBytes.length != 0) {
            return BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
        } else {
            return null;
        }
    }

    /**
     * 返回以.jpg或.png为图片的地址，优先originUrl，都不符合时返回空字符串
     */
    public static String getRightImgPath(String originUrl, String newUrl) {
        // Matching is by substring, so a path such as x.jpg?size=2 also qualifies.
        if (originUrl != null && (originUrl.contains(".jpg") || originUrl.contains(".png"))) {
            return originUrl;
        } else if (newUrl != null && (newUrl.contains(".jpg") || newUrl.contains(".png"))) {
            return newUrl;
        } else {
            return "";
        }
    }

    /**
     * A null bitmap falls back to the drawable picture resource; the output is always JPEG at
     * quality 100.
     */
    public static byte[] Bitmap2Bytes(Context context, Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap = null;
        if (bm == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture);
        } else {
            bitmap = bm;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Checks only whether the permission appears in the package's requested list, not whether it
     * has been granted; any lookup error gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String per : packageInfo.requestedPermissions) {
                    if (per.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }
    public static void gotoAppPermissionSetting(Context ctx) {
        // Opens the system app-details screen for this fixed package name, not for ctx's own
        // package.
        Uri packageURI = Uri.parse("package:" + "carinfo.cjspd.com.carinfo");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        ctx.startActivity(intent);
    }

}
