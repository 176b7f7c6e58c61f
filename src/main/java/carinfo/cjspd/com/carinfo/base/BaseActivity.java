package carinfo.cjspd.com.carinfo.base;

import android.support.v7.app.AppCompatActivity;

/**
 * 所有界面的基类。
 */
public class BaseActivity extends AppCompatActivity {
}
