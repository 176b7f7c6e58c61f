/*
 * Declares a title-bar screen with no behaviour beyond its base class.
 */
package carinfo.cjspd.com.carinfo.activity;

import carinfo.cjspd.com.carinfo.base.TitleActivity;

public class POIActivity extends TitleActivity {
}
