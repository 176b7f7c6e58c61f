/*
 * Searches orders by a typed keyword, narrowed by three dropdown tabs for order type, time range
 * and sort order, and lists the results. initData fills the option lists and initViews wires each
 * tab so that a click toggles its checkbox; the checkbox listener calls toggleDropdown, which
 * closes the other tabs and shows a single dimming PopupListWindow. Picking a row stores the
 * selection and repeats search when a keyword is present. search posts the keyword and selections,
 * then parses the reply and hands it to showOrders and updateResultCount. The adapter and list
 * header are created lazily by the first showOrders call, so updateResultCount must run after it.
 */
package carinfo.cjspd.com.carinfo.fragment;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.TaskListAdapter;
import carinfo.cjspd.com.carinfo.base.BaseFragment;
import carinfo.cjspd.com.carinfo.bean.BaseFilter;
import carinfo.cjspd.com.carinfo.bean.SearchFilterBean;
import carinfo.cjspd.com.carinfo.bean.SearchTimeBean;
import carinfo.cjspd.com.carinfo.bean.SearchTypeBean;
import carinfo.cjspd.com.carinfo.bean.ViewOrderInfo;
import carinfo.cjspd.com.carinfo.dialog.PopupListWindow;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment {

    /**
     * Inflated layout for this fragment; initViews looks up every widget through it and search
     * passes it to SpdUtil.loadTextViewData.
     */
    View rootView;
    /**
     * Stays null until the first showOrders call inflates it, which is why updateResultCount is
     * only called after showOrders.
     */
    View headerView;
    /**
     * Last result list shown; null before any successful reply, which updateResultCount treats the
     * same as an empty list.
     */
    List<ViewOrderInfo> orderInfos;
    TextView headerTitle;

    // 搜索条件选择
    LinearLayout typeTabLayout;
    /**
     * The checked state of each tab checkbox mirrors whether that tab's popup is open: checking
     * opens it, and dismissing the popup unchecks it.
     */
    CheckBox typeCheckBox;
    LinearLayout timeTabLayout;
    CheckBox timeCheckBox;
    LinearLayout sortTabLayout;
    CheckBox sortCheckBox;
    EditText searchEdit;
    /**
     * Visible only while the trimmed search text is non-empty, as set by the text watcher.
     */
    Button searchButton;

    /**
     * Trimmed search text, refreshed by readKeyword and by search; the item-click handlers test it
     * to decide whether to search again.
     */
    String keyword;
    // 查询类型
    SearchTypeBean selectedType;
    // 查询时间
    SearchTimeBean selectedTime;
    // 排序类型
    SearchFilterBean selectedFilter;

    /**
     * At most one popup is kept; showPopup replaces an open one and dismissPopup sets this back to
     * null, so later dismiss calls do nothing.
     */
    private PopupListWindow popupWindow;
    private ListView listView;
    /**
     * Created by the first showOrders call and reused for later results.
     */
    private TaskListAdapter adapter;

    /**
     * Each list's order is the row order of its popup, because toggleDropdown maps the list in
     * sequence and onItemClick indexes it by position.
     */
    List<SearchTypeBean> typeList = new ArrayList<>();
    List<SearchTimeBean> timeList = new ArrayList<>();
    List<SearchFilterBean> filterList = new ArrayList<>();



    /**
     * Passed to TaskListAdapter. Message 0 does nothing here; 1, sent after a deliver or a sign,
     * repeats the search so the rows show the new status.
     */
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that created the fragment, so
        // search() runs there and can touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    search();
                    break;
                }

        }
    };

    /**
     * The host hands on the camera's result (1001) while this tab is showing; only RESULT_OK
     * passes the returned Intent on to the adapter, as HomeFragment does.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent or a cancelled result is ignored, so submitSign only ever receives
        // returned data.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            adapter.submitSign(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews reads widgets from rootView, so it must run after this inflate; attachToRoot
        // is false because the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        initData();
        initViews();
        return rootView;
    }

    private void initData() {
        // Until the user picks a row, selectedType stays null and search sends no type key at all,
        // rather than this first entry's value.
        SearchTypeBean sb0 = new SearchTypeBean("全部类型", "");
        SearchTypeBean sb1 = new SearchTypeBean("待发车", "DISPATCH");
        SearchTypeBean sb2 = new SearchTypeBean("待签收", "DELIVER");
        SearchTypeBean sb3 = new SearchTypeBean("已签收", "SIGN");
        typeList.add(sb0);
        typeList.add(sb1);
        typeList.add(sb2);
        typeList.add(sb3);

        // search reads beginTime and endTime from the chosen bean, so how each code becomes a
        // range is left to SearchTimeBean.
        SearchTimeBean st0 = new SearchTimeBean("一天内", "1");
        SearchTimeBean st1 = new SearchTimeBean("三天内", "2");
        SearchTimeBean st2 = new SearchTimeBean("7天内", "3");
        SearchTimeBean st3 = new SearchTimeBean("15天内", "4");
        SearchTimeBean st4 = new SearchTimeBean("1个月内", "5");
        SearchTimeBean st5 = new SearchTimeBean("3个月内", "6");
        timeList.add(st0);
        timeList.add(st1);
        timeList.add(st2);
        timeList.add(st3);
        timeList.add(st4);
        timeList.add(st5);

        // As with type and time, no orderBy key is sent until a row is chosen, so this first entry
        // only matters once it is picked.
        SearchFilterBean fb = new SearchFilterBean("智能排序", "");
        SearchFilterBean fb0 = new SearchFilterBean("发站排序", "POL_FREIGHT_AREA_NAME");
        SearchFilterBean fb1 = new SearchFilterBean("到站排序", "POD_FREIGHT_AREA_NAME");
        SearchFilterBean fb2 = new SearchFilterBean("时间升序", "UPDATE_DATE ASC");
        SearchFilterBean fb3 = new SearchFilterBean("时间降序", "UPDATE_DATE DESC");
        filterList.add(fb);
        filterList.add(fb0);
        filterList.add(fb1);
        filterList.add(fb2);
        filterList.add(fb3);
    }

    private void initViews() {
        typeTabLayout = (LinearLayout) rootView.findViewById(R.id.ll_place_tab);
        typeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_place);
        timeTabLayout = (LinearLayout) rootView.findViewById(R.id.ll_type);
        timeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_type);
        sortTabLayout = (LinearLayout) rootView.findViewById(R.id.ll_time);
        sortCheckBox = (CheckBox) rootView.findViewById(R.id.cb_time);
        searchEdit = (EditText) rootView.findViewById(R.id.search_bar_edit);
        searchButton = (Button) rootView.findViewById(R.id.fragment_search_button);
        // The three tab layouts only flip their checkbox; the checkbox listeners do the popup
        // work, so a tap on the tab and a tap on the box take the same path.
        typeTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeCheckBox.isChecked()) {
                    typeCheckBox.setChecked(false);
                } else {
                    typeCheckBox.setChecked(true);
                }
            }
        });
        timeTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeCheckBox.isChecked()) {
                    timeCheckBox.setChecked(false);
                } else {
                    timeCheckBox.setChecked(true);
                }
            }
        });
        sortTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortCheckBox.isChecked()) {
                    sortCheckBox.setChecked(false);
                } else {
                    sortCheckBox.setChecked(true);
                }
            }
        });
        typeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The type tab offers the type list and stores selectedType.
                toggleDropdown(isChecked, typeTabLayout, typeList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Dismissing runs the dismiss listener set in toggleDropdown, which
                        // restores the window alpha and unchecks this tab.
                        dismissPopup();
                        // The tab's label is replaced by the chosen row's text, so the tab shows
                        // the current selection.
                        typeCheckBox.setText(typeList.get(position).getFilterStr());
                        selectedType = typeList.get(position);
                        // A pick re-runs the search only when text is already entered, so choosing
                        // filters before typing just stores them and avoids the empty-keyword
                        // toast.
                        readKeyword();
                        if (keyword != null && keyword.length() > 0) {
                            search();
                        }
                    }
                }, typeCheckBox, timeCheckBox, sortCheckBox);
            }
        });
        timeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The time tab offers the time ranges and stores selectedTime.
                toggleDropdown(isChecked, timeTabLayout, timeList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismissPopup();
                        timeCheckBox.setText(timeList.get(position).getFilterStr());
                        selectedTime = timeList.get(position);
                        readKeyword();
                        if (keyword != null && keyword.length() > 0) {
                            search();
                        }
                    }
                }, timeCheckBox, typeCheckBox, sortCheckBox);
            }
        });
        sortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The sort tab offers the sort orders and stores selectedFilter.
                toggleDropdown(isChecked, sortTabLayout, filterList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismissPopup();
                        sortCheckBox.setText(filterList.get(position).getFilterStr());
                        selectedFilter = filterList.get(position);
                        readKeyword();
                        if (keyword != null && keyword.length() > 0) {
                            search();
                        }
                    }
                }, sortCheckBox, typeCheckBox, timeCheckBox);
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's default handling of the action in place
                // after the search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than s and trims it, so text made only of spaces still
                // hides the button.
                String content = searchEdit.getText().toString().trim();
                if (content.length() > 0) {
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    searchButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        listView = (ListView) rootView.findViewById(R.id.fragment_search_listview);
    }

    /**
     * Updates the keyword field that the item-click handlers test right after calling this.
     */
    private String readKeyword() {
        keyword = searchEdit.getText().toString().trim();
        return keyword;
    }

    /**
     * Depends on headerView and headerTitle created by showOrders. For example, three orders give
     * "共搜索到 3 单", and a null or empty list gives "没有数据".
     */
    private void updateResultCount() {
        headerView.setVisibility(View.VISIBLE);
        if (orderInfos == null || orderInfos.size() < 1) {
            headerTitle.setText("没有数据");
        } else {
            String message = "共搜索到 " + orderInfos.size() + " 单";
            headerTitle.setText(message);
        }
    }

    /**
     * The first call inflates the header and adds it before setAdapter, which ListView required on
     * older platform versions; later calls swap the list into the existing adapter and refresh it.
     */
    public void showOrders(List<ViewOrderInfo> orders) {
        this.orderInfos = orders;
        if (adapter == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.cell_header, null);
            headerTitle = (TextView) headerView.findViewById(R.id.cell_header_title);
            listView.addHeaderView(headerView);
            adapter = new TaskListAdapter(getActivity(), listView, orderInfos, handler);
            listView.setAdapter(adapter);
        } else {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the soft keyboard of the search field.
     */
    public void hideKeyboard() {
        // Guards calls made before onCreateView has bound the field.
        if (searchEdit != null) {
            hideKeyboard(searchEdit);
        }
    }

    /**
     * An empty keyword shows a toast and sends nothing; with no current user, nothing is sent and
     * no message is shown.
     */
    public void search() {
        keyword = searchEdit.getText().toString().trim();
        if (keyword == null || keyword.length() < 1) {
            Toast.makeText(activity, "请输入搜索单号", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard(searchEdit);
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {
            SpdUtil.loadTextViewData(rootView, UserSession.getInstance().getCurrentUser());
            // Request shape is loginName plus a condition map. For example, keyword "A1" with only
            // a time range chosen gives condition {beginTime, endTime, keyword:"A1"}, and type and
            // orderBy are absent.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
            Map<String, Object> conditionMap = new HashMap<>();
            if (selectedType != null) {
                conditionMap.put("type", selectedType.getTimeEvent());
            }
            if (selectedTime != null) {
                conditionMap.put("beginTime", selectedTime.getBeginTime());
                conditionMap.put("endTime", selectedTime.getEndTime());
            }
            if (selectedFilter != null) {
                conditionMap.put("orderBy", selectedFilter.getTimeEvent());
            }
            conditionMap.put("keyword", keyword);
            parameters.put("condition", conditionMap);
            HttpUtil.postAsyncWithBaseParams(getContext(), HttpUtil.Url_Api_Search_Filter, parameters, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call request, Exception e, int id) {
                    e.printStackTrace();
                    Toast.makeText(activity, "网络出错", Toast.LENGTH_SHORT).show();
                }

                public void handleResponse(String response, int id) {
                    // The body is decrypted before parsing only when HttpUtil's encryption flag is
                    // on; the flag must match what the server sends.
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        response = AESUtil.decrypt(response);
                    }
                    if (!SpdUtil.isEmpty(response)) {
                        Map<String, Object> resultMap = (Map<String, Object>) JSON.parse(response);
                        // Results are handled only when checkSession returns true; otherwise this
                        // method shows nothing more.
                        if (UserSession.getInstance().checkSession(activity, resultMap)) {
                            // A reply without exeFlag shows "返回值有误" and leaves the current list
                            // and count unchanged.
                            if (!SpdUtil.isEmpty(resultMap) && !SpdUtil.isEmpty(resultMap.get("exeFlag"))) {
                                Boolean exeFlag = SpdUtil.toBoolean(resultMap.get("exeFlag"));
                                if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                    // viewOrderInfos is re-serialized and parsed again so that the
                                    // untyped JSON becomes a typed ViewOrderInfo list.
                                    List<ViewOrderInfo> orderList = JSON.parseArray(JSON.toJSONString(resultMap.get("viewOrderInfos")), ViewOrderInfo.class);
                                    showOrders(orderList);
                                    updateResultCount();
                                } else {
                                    // A false exeFlag clears the list so the header reads "没有数据",
                                    // then shows the server's message when it has one.
                                    ArrayList<ViewOrderInfo> orderList = new ArrayList<>();
                                    showOrders(orderList);
                                    updateResultCount();
                                    String message = SpdUtil.toString(resultMap.get("message"));
                                    if (message != null && message.length() > 0) {
                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(activity, "返回值有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(activity, "接口返回为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Passes alpha 0, which the five-argument overload turns into the default dim.
     */
    public void showPopup(View view, List<String> data, AdapterView.OnItemClickListener listener, WindowDimDismissListener dismissListener) {
        showPopup(view, data, listener, dismissListener, 0f);
    }

    /**
     * Replaces any popup already showing and dims the activity window. An alpha of 0 means the
     * default 0.6. For example, the four-argument overload passes 0f and gets 0.6. A failed show
     * is caught and only logged.
     */
    public void showPopup(View view, List<String> data, AdapterView.OnItemClickListener listener, WindowDimDismissListener dismissListener, float alpha) {
        // Dismissing the old popup runs its dismiss listener, so the alpha and that popup's tab
        // are reset before the new popup dims the window again.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupListWindow(activity, data);
        popupWindow.setOnDismissListener(dismissListener);
        popupWindow.setItemClickListener(listener);

        // Only exactly 0 selects the default; any other value, including 1 for no dimming, is used
        // as given.
        if (0f == alpha) {
            alpha = 0.6f;
        }

        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = alpha;
            activity.getWindow().setAttributes(lp);
            popupWindow.showAsDropDown(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the dim from showPopup by setting the activity window back to full opacity;
     * toggleDropdown subclasses it to also uncheck its tab.
     */
    public class WindowDimDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * checkBoxes[0] must be the tab's own checkbox and the rest its siblings. Checking the type
     * tab, for example, unchecks time and sort, whose listeners close any open popup, then shows
     * the type labels; unchecking only closes the popup, and an empty varargs array does nothing
     * when checked.
     */
    public void toggleDropdown(boolean isChecked, View view, List<? extends BaseFilter> data, AdapterView.OnItemClickListener listener, final CheckBox... checkBoxes) {
        if (isChecked) {
            if (checkBoxes.length > 0) {
                // Starts at 1 so the tab that was just checked is not unchecked again.
                for (int i = 1; i < checkBoxes.length; i++) {
                    checkBoxes[i].setChecked(false);
                }
                List<String> dataList = new ArrayList<>();
                for (BaseFilter filter : data) {
                    dataList.add(filter.getFilterStr());
                }
                showPopup(view, dataList, listener, new WindowDimDismissListener() {
                    @Override
                    public void onDismiss() {
                        super.onDismiss();
                        // Keeps the checkbox in step when the popup closes by an outside tap or
                        // the back key, not only by a row click.
                        checkBoxes[0].setChecked(false);
                    }
                });
            }
        } else {
            dismissPopup();
        }
    }

    /**
     * Clearing the reference after dismiss means showPopup and later dismiss calls see no open
     * popup.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
