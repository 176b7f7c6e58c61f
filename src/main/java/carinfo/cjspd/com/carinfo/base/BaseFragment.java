/*
 * Keeps the attached Context and its Activity from onAttach for subclasses. Both stay null until
 * the fragment is attached, so hideKeyboard and anything else using them needs an attached
 * fragment.
 */
package carinfo.cjspd.com.carinfo.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 首页各 Fragment 的基类：保存宿主 Context/Activity。
 */
public class BaseFragment extends Fragment {

    protected Context context;
    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /** 隐藏输入框的软键盘 */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
