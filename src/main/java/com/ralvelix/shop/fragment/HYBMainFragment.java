/*
 * Builds a merchant home screen with a set of function tiles and an auto-rotating carousel of
 * notice images. On first view creation it inflates the layout once and wires every tile to open
 * its activity. It then POSTs the stored merchant ID to a notice service and turns the returned
 * image URLs into at most five carousel pages with matching indicator dots. A CountDownTimer ticks
 * every five seconds and moves the pager through viewHandler, and nextPage advances the shared
 * currentPage index. When the "noticeChanged" preference is set, nextPage triggers a reload that
 * either reuses the existing pages or falls back to a single default image.
 */
package com.ralvelix.shop.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.CommentActivity;
import com.ralvelix.shop.ConsumeManageActivity;
import com.ralvelix.shop.CouponManagementActivity;
import com.ralvelix.shop.DataActivity;
import com.ralvelix.shop.HRTApplication;
import com.ralvelix.shop.MainActivity;
import com.ralvelix.shop.PayCouponActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.SearchMemberActivity;
import com.ralvelix.shop.SendpushMessageActivity;
import com.ralvelix.shop.SetupActivity;
import com.ralvelix.shop.adapter.AdvertPager;
import com.ralvelix.shop.model.Notice;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.utils.PubString;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch on the view id serves every tile registered in initView, plus the settings
 * button.
 */
public class HYBMainFragment extends Fragment implements View.OnClickListener {



    // --------------------------------首页公告轮播显示-----------------------------------------

    private ViewGroup group = null;

    /**
     * Created only on the first initViewPager call, guarded by isFristComein, and cancelled in
     * onDestroy.
     */
    private CountDownTimer cdt; // 计时器，五秒切换一次图片


    // 最大通知数量
    private final int maxNotices = 5;



    // 当前广播Notice的VierPager下标
    private AtomicInteger currentPage = new AtomicInteger(0);

    // 当前广播Notice的VierPager是否完成更新
    private boolean isfinish = false;

    // 广播Notice的数据链接链表
    private ArrayList<String> advUrls = new ArrayList<String>();

    // 广播advPager的页面View链表
    private ArrayList<View> advPics;

    // 广播的VierPage对象
    private ViewPager advPager = null;

    // 是否继续广播
    private boolean isContinue = true;

    // 是否是第一次进入广播
    private boolean isFristComein = true;

    // 下载出错
    protected static final int DOWNLOADERROR = 0;

    // 无SD卡
    private static final int NO_SDCARD = 1;

    private static String apkUrl = "";

    private Thread thread;

    private boolean flag = true;

    private View updateView;

    // 各功能按钮
    private LinearLayout llConsume, llQueryMember, llVoucher, llDataLayout,
            llPushMessage, llComment, llAddPoint, llCouponmanage,
            hrt_home_ll_consume_coupon;


    /**
     * The host activity, cast in onCreate; it is used as the Context for inflation, preferences,
     * intents and runOnUiThread, so it must be set before onCreateView runs.
     */
    private MainActivity instance;
    /**
     * Cached across view recreation so the layout, listeners and notice request are set up only
     * once per fragment instance.
     */
    private View root_view;
    /**
     * Header container that is hidden when the server returns no notices and shown otherwise.
     */
    private View fl_head;

    private Context context;

    // 图片加载缓存工具类，用于公告图显示
    private ImageLoader imageLoader;

    /**
     * Reassigned in initView, initViewPager and updateNotice; showDefaultNotice relies on it
     * already being set by one of those.
     */
    private LayoutInflater li;



    /**
     * Loading overlay that is inflated once and attached directly to the window's decor view
     * rather than shown as a dialog.
     */
    private RelativeLayout mProgressDialog;

    private TextView tv_loading_title;

    private ProgressDialog pd;

    private TextView hrt_home_tv_name;

    private TextView tvWaitData;
    private TextView tvConsumeData;
    private TextView tvMemberData;
    private TextView tvCommentData;
    private TextView tvMerchantName;






    // ---------------------------------- onCreate
    // ----------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        instance = (MainActivity) getActivity();



    }

    // ---------------------------------- onCreateView
    // ----------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root_view == null) {
            Log.d("zwl", "会员宝第一次");
            // Allocated before getNotice runs, because initViewPager and showDefaultNotice both
            // append to this list.
            advPics = new ArrayList<View>();
            // Inflated without a parent so the cached view can later be attached to whichever
            // container a later onCreateView call receives.
            root_view = inflater.inflate(R.layout.hrt_activity_home, null);
            initView(root_view);
            getNotice();
        }else{
            ((ViewGroup) root_view.getParent()).removeView(root_view);
        }
        // Lazily creates the connection held in the static PubString field and initializes its
        // controller right away; this is skipped when another screen has already set it.
        if(PubString.mposConnect==null){
            PubString.mposConnect = HYBConnectMethod.getInstance(getActivity());
            PubString.mposConnect.initController();
        }

        // Every call returns the same view instance; on later calls it is first detached from its
        // old parent in the else branch.
        return root_view;
    }

    // ---------------------------------- init ------------------------------------------------

    private void initView(View root_view) {
        li = LayoutInflater.from(instance);
        // Inflated once here; showProgressDialog and hideProgressDialog only move this single view
        // in and out of the window.
        mProgressDialog = (RelativeLayout) li.inflate(R.layout.dialog_progressbar, null);
        tv_loading_title = (TextView) mProgressDialog.findViewById(R.id.tv_loading_title);
        hrt_home_tv_name = (TextView) root_view.findViewById(R.id.hrt_home_tv_name);
        fl_head = root_view.findViewById(R.id.fl_detail_head);
        // 公告轮播
        advPager = (ViewPager) root_view.findViewById(R.id.hrt_home_vp_notice);

        llConsume = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_consume);
        llQueryMember = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_querymem);
        llPushMessage = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_push_message);
        llComment = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_comment);
        llCouponmanage = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_coupon);
        llDataLayout = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_data);

        // 轮播指示点
        group = (ViewGroup) root_view.findViewById(R.id.viewGroup);

        hrt_home_ll_consume_coupon = (LinearLayout) root_view.findViewById(R.id.hrt_home_ll_consume_coupon);
        hrt_home_ll_consume_coupon.setOnClickListener(this);
        llDataLayout.setOnClickListener(this);
        llConsume.setOnClickListener(this);
        llQueryMember.setOnClickListener(this);
        llPushMessage.setOnClickListener(this);
        llComment.setOnClickListener(this);
        llCouponmanage.setOnClickListener(this);
        // Shows the merchant name read from preferences under the key "merchantName".
        hrt_home_tv_name.setText(SharedPreferencesUtil.getInstance(instance).getKey("merchantName"));

        // The settings button is not kept in a field; its listener is registered directly.
        root_view.findViewById(R.id.hrt_setting).setOnClickListener(this);
        context = instance;
        // Context is assigned just before this line because the image loader is obtained from it.
        imageLoader = ImageLoader.getInstance(context);


    }


    public void showProgressDialog(String title) {

        // A null or empty title keeps whatever text the overlay showed last time.
        if (title != null && !"".equals(title)) {
            tv_loading_title.setText(title);
        }

        // The attach step is posted to the UI thread, so the method can be called from any thread,
        // but the title text is set on the calling thread.
        instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Detaching from any current parent first avoids the "child already has a parent"
                // IllegalStateException when the overlay is shown twice.
                ViewGroup parent = (ViewGroup) mProgressDialog.getParent();
                if (parent != null) {
                    parent.removeView(mProgressDialog);
                }

                // The decor view is used so the overlay covers the whole window, not just this
                // fragment.
                ViewGroup top = (ViewGroup) instance.getWindow().getDecorView();
                top.addView(mProgressDialog);
            }
        });

    }

    public void hideProgressDialog() {

        // Does nothing if the overlay is not attached, so repeated calls have no effect; getNotice
        // calls it twice on success.
        instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) mProgressDialog.getParent();
                if (parent != null) {
                    parent.removeView(mProgressDialog);
                }

            }
        });
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        li = LayoutInflater.from(instance);
        int count;
        // Caps the page count at maxNotices: with 7 URLs it builds 5 pages, and with 3 URLs it
        // builds 3.
        if (advUrls.size() > maxNotices){
            count = maxNotices;
        }else {
            count = advUrls.size();
        }
        // Appends without clearing, so this expects advPics to be empty, which it is on the single
        // call from getNotice.
        for (int i = 0; i < count; i++) {
            View view = li.inflate(R.layout.item_adv_pager, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_item_adv_pager);
            imageLoader.DisplayImage(advUrls.get(i), iv, false);
            advPics.add(view);
        }

        // Builds one dot per page with the first dot highlighted; with zero URLs the group ends up
        // empty.
        group.removeAllViews();
        for (int i = 0; i < advPics.size(); i++) {
            ImageView imageView = new ImageView(instance);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(5, 5, 5, 5);
            if (i == 0) {// 默认选中第一张图片
                imageView.setImageResource(R.drawable.img_home_doted);
            } else {
                imageView.setImageResource(R.drawable.img_home_dot);
            }
            group.addView(imageView);
        }

        // The adapter wraps the same advPics list, so later edits in updateViewPager and
        // showDefaultNotice appear after notifyDataSetChanged.
        advPager.setAdapter(new AdvertPager(advPics));
        advPager.setOnPageChangeListener(new GuidePageChangeListener());

        // Pauses auto-advance while a finger is dragging; returning false still lets the ViewPager
        // handle the swipe itself.
        advPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // ACTION_DOWN leaves the flag unchanged, while ACTION_CANCEL and other actions
                    // fall to the default case and resume rotation.
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        isContinue = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isContinue = false;
                        break;
                    default:
                        isContinue = true;
                        break;
                }
                return false;
            }
        });

        // 广播VIERPAGER更新完成标记
        isfinish = true;

        if (isFristComein) {// 第一次调用
            isFristComein = false;// 设置5秒切换一次图片
            // A total of Long.MAX_VALUE milliseconds with a 5000 ms interval makes the timer
            // effectively endless, and onFinish restarts it anyway.
            cdt = new CountDownTimer(Long.MAX_VALUE, 5000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // Each tick shows currentPage first and then advances it. With 3 pages the
                    // ticks show 0, 1 and 2; on the third tick nextPage raises the index to 3,
                    // which is past the last dot, so it wraps to 0.
                    if (isContinue) {
                        viewHandler.sendEmptyMessage(currentPage.get());
                        nextPage();
                    }
                }

                @Override
                public void onFinish() {
                    cdt.start();
                }
            };
            cdt.start();
        }


    }

    /**
     * 获取公告
     */
    private void getNotice() {
        showProgressDialog("初始化中…………");
        // Volley delivers both listeners below on the main thread, so they can touch views
        // directly.
        RequestQueue requestQueue = VolleySingleton.getInstance(instance).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                Log.d("zwl", "初始化:" + response.toString());
                try {
                    // The status arrives as a string; a non-numeric value throws
                    // NumberFormatException, which the catch below handles by hiding the overlay.
                    if (Integer.parseInt(response.getString("status")) == 1) {
                        // imgList holds a JSON string that Gson parses into a list of Notice
                        // objects.
                        String jsonStr = response.getString("imgList");
                        Gson gson = new Gson();
                        ArrayList<Notice> notices = gson.fromJson(jsonStr,
                                new TypeToken<ArrayList<Notice>>() {
                                }.getType());
                        // Only toggles the header's visibility; the pages are still built below
                        // either way.
                        if(notices==null||notices.size()==0){
                            fl_head.setVisibility(View.GONE);
                        }else{
                            fl_head.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < notices.size(); i++) {
                            String strUrl = notices.get(i).getImgUrl();
                            // Drops placeholder URLs that end in "defaultImg" followed by one
                            // digit and ".jpg"; ".+" needs at least one character before that
                            // part, so a bare file name such as "defaultImg3.jpg" is kept.
                            if (strUrl != null && !strUrl.matches(".+defaultImg\\d\\.jpg")) {
                                advUrls.add(strUrl);
                            }
                        }

                        // Runs even when no URLs survive the filter, so the adapter exists before
                        // showDefaultNotice calls getAdapter().
                        initViewPager();
                        // advUrls is initialized at declaration, so in practice only the size
                        // check decides between real pages and the default image.
                        if (advUrls != null && advUrls.size() > 0) {

                            hideProgressDialog();
                        } else {
                            showDefaultNotice();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }

            }
        };
        // On a network or server error the overlay is hidden and nothing is retried, so the
        // carousel stays empty.
        Response.ErrorListener errorlistener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                System.out.println(arg0.toString());
                hideProgressDialog();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            String merchantID = SharedPreferencesUtil.getInstance(instance)
                    .getKey("merchantID");
            // The request body carries the stored merchant ID under the key "merchanId", spelled
            // exactly as written here.
            jsonRequest.put("merchanId", merchantID);
            JsonObjectRequest request = new JsonObjectRequest(Method.POST,
                    "https://www.notice-service.example/CubeCoreConsole/MerchantNotice/queryNotice.do", jsonRequest, listener, errorlistener);
            requestQueue.add(request);

            Log.d("zwl", "request queryNotice:" + jsonRequest);
        } catch (JSONException e) {
            // Only put() can throw here; in that case the request is never queued and the overlay
            // stays visible.
            e.printStackTrace();
        }
    }

    /**
     * 更新公告
     */
    public void updateNotice() {
        // Called from nextPage when the change flag is set; it sends the same POST as getNotice
        // but reads a different response field.
        showProgressDialog("更新公告...");
        li = LayoutInflater.from(instance);
        // Stops auto-advance while the reload is in flight; it resumes only after pages are
        // rebuilt successfully.
        isContinue = false;
        RequestQueue requestQueue = VolleySingleton.getInstance(instance).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    int status = Integer.parseInt(response.getString("status"));
                    if (status == 1) {
                        // Reads a plain "url" array of strings, unlike the Gson-parsed "imgList"
                        // that getNotice uses.
                        JSONArray jsonArray = response.getJSONArray("url");
                        if(jsonArray==null||jsonArray.length()==0){
                            fl_head.setVisibility(View.GONE);
                        }else{
                            fl_head.setVisibility(View.VISIBLE);
                        }
                        // A fresh list replaces the old one, so URLs from earlier loads do not
                        // accumulate.
                        advUrls =new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The cast throws ClassCastException for a non-string entry; the catch
                            // below then leaves the old pages in place.
                            String strUrl = (String) jsonArray.get(i);
                            if (strUrl != null && !strUrl.matches(".+defaultImg\\d\\.jpg")) {
                                advUrls.add(strUrl);
                            }
                        }


                        if (advUrls != null && advUrls.size() > 0) {
                            updateViewPager();
                            isContinue = true;
                            hideProgressDialog();
                        } else {
                            showDefaultNotice();
                        }
                    }

                } catch (Exception e) {
                    // Exceptions are only logged here, so isContinue stays false and rotation
                    // remains paused until a touch ends and sets it again.
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                System.out.println(arg0.toString());
                hideProgressDialog();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            String merchantID = SharedPreferencesUtil.getInstance(instance)
                    .getKey("merchantID");
            jsonRequest.put("merchanId", merchantID);
            JsonObjectRequest request = new JsonObjectRequest(Method.POST,
                    "https://www.notice-service.example/CubeCoreConsole/MerchantNotice/queryNotice.do", jsonRequest, listener, errorlistener);
            requestQueue.add(request);

            Log.d("zwl", "request queryNotice:" + jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * 更新ViewPager
     */
    private void updateViewPager() {
        // Keeps the page views in step with the new URLs while reusing existing views. With 4
        // pages and 2 URLs it trims 2 pages and reloads the other 2; with 2 pages and 5 URLs it
        // reloads 2 pages and inflates 3 new ones.
        int count;
        if (advUrls.size() > maxNotices){
            count = maxNotices;
        }else {
            count = advUrls.size();
        }
        // Trims from the end so the surviving views keep their positions in the adapter.
        while (advPics.size() > count) {
            advPics.remove(advPics.size() - 1);
        }

        for (int i = 0; i < count; i++) {
            if (advPics.size() > i) {
                // Reused pages load their new image into the existing ImageView, including the
                // single page left behind by showDefaultNotice.
                imageLoader.DisplayImage(advUrls.get(i), (ImageView) advPics.get(i).findViewById(R.id.iv_item_adv_pager), false);
            }else {
                // Uses li, which updateNotice has just reassigned before sending its request.
                View view = li.inflate(R.layout.item_adv_pager, null);
                ImageView iv = (ImageView) view.findViewById(R.id.iv_item_adv_pager);
                imageLoader.DisplayImage(advUrls.get(i), iv, false);
                advPics.add(view);
            }
        }

        // Always highlights the first dot, even if the pager is showing another page until the
        // next selection event.
        group.removeAllViews();
        for (int i = 0; i < advPics.size(); i++) {
            ImageView imageView = new ImageView(instance);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(5, 5, 5, 5);
            if (i == 0) {// 默认选中第一张图片
                imageView.setImageResource(R.drawable.img_home_doted);
            } else {
                imageView.setImageResource(R.drawable.img_home_dot);
            }
            group.addView(imageView);
        }
        // The adapter reads advPics directly, so this refresh is enough to show the new page
        // count.
        advPager.getAdapter().notifyDataSetChanged();
        isContinue = true;


    }


    /**
     * 显示默认公告图
     */
    private void showDefaultNotice() {
        // Stops rotation and replaces every page with one default image, which is set as the
        // view's background rather than loaded by the image loader.
        isContinue = false;
        while (advPics.size() > 0) {
            advPics.remove(advPics.size() - 1);
        }
        View view = li.inflate(R.layout.item_adv_pager, null);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_item_adv_pager);
        iv.setBackgroundResource(R.drawable.default_notice);
        advPics.add(view);
        // Needs the adapter installed earlier by initViewPager; the single dot below is always
        // drawn as highlighted.
        advPager.getAdapter().notifyDataSetChanged();
        group.removeAllViews();
        ImageView imageView = new ImageView(instance);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setPadding(5, 5, 5, 5);
        imageView.setImageResource(R.drawable.img_home_doted);
        group.addView(imageView);
    }




    /**
     * Keeps currentPage and the dots in step whenever a page is selected, whether by swipe or by
     * setCurrentItem from viewHandler.
     */
    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Storing the selected position makes the next timer tick continue from the page the
            // user swiped to.
            currentPage.set(position);
            // Highlights every dot first and then resets all except the selected one.
            for (int i = 0; i < group.getChildCount(); i++) {
                ((ImageView) group.getChildAt(i)).setImageResource(R.drawable.img_home_doted);
                if (position != i) {
                    ((ImageView) group.getChildAt(i)).setImageResource(R.drawable.img_home_dot);
                }
            }
        }
    }


    /**
     * 切换到下一张公告图，并检查公告是否需要更新
     */
    private void nextPage() {
        // isfinish becomes true only after initViewPager has run, so nothing advances before the
        // pages exist.
        if (isfinish) {// 先查看当前图片是否更新完成
            currentPage.incrementAndGet();
            SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(instance);
            // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing key
            // or any other value yields false.
            Boolean isNoticeChange = Boolean.valueOf(spu
                    .getKey("noticeChanged"));
            if (isNoticeChange) {
                // Clears the flag before starting the reload so that one flag setting triggers
                // only one request.
                spu.putKey("noticeChanged", "false");
                updateNotice();
            }

            // Uses the dot count as the page count; when the group is empty the limit is -1 and
            // the index resets to 0 on every tick.
            if (currentPage.get() > (group.getChildCount() - 1)) {// 超出最后一页时回退
                currentPage.set(0);
            }

        }
    }

    /**
     * 显示广播图的handle
     */
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("handler:" + currentPage.get());
            // msg.what carries the page index; setCurrentItem then fires onPageSelected, which
            // updates currentPage and the dots.
            advPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };


    // ---------------------------------- setListener
    // ----------------------------------------------
    /**
     * 功能按钮 点击事件
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id to the matching activity, using the host activity as
        // the intent's context.
        switch (view.getId()) {
            case R.id.hrt_setting:
                Intent intentSetup = new Intent(instance, SetupActivity.class);
                startActivity(intentSetup);
                break;
            case R.id.hrt_home_ll_consume:
                Intent intentConsume = new Intent(instance,
                        ConsumeManageActivity.class);
                // The target activity receives the extra "name" set to "queryConsume".
                intentConsume.putExtra("name", "queryConsume");
                startActivity(intentConsume);
                break;
            case R.id.hrt_home_ll_querymem:
                // 启动【会员查询】页面
                Intent intentQueryMember = new Intent(instance,
                        SearchMemberActivity.class);
                // Passes "queryMember" under the same "name" extra that the consume tile uses.
                intentQueryMember.putExtra("name", "queryMember");
                startActivity(intentQueryMember);
                break;
            case R.id.hrt_home_ll_coupon:
                // 启动【代金券管理】页面
                Intent intentvoucher = new Intent(instance,
                        CouponManagementActivity.class);
                startActivity(intentvoucher);
                break;
            case R.id.hrt_home_ll_consume_coupon:
                Intent consumeCouoponIntent = new Intent(instance, PayCouponActivity.class);
                startActivity(consumeCouoponIntent);
                break;
            case R.id.hrt_home_ll_data:
                // DataActivity
                Intent intentQueryWaiting = new Intent(instance,
                        DataActivity.class);
                startActivity(intentQueryWaiting);
                break;
            case R.id.hrt_home_ll_comment:
                // 启动【评论查看】页面
                 Intent intentComment = new Intent(instance,
                 CommentActivity.class);
                 startActivity(intentComment);
                break;
            case R.id.hrt_home_ll_push_message:
                // 启动【推送消息】页面
                Intent intentPushMessage = new Intent(instance,
                        SendpushMessageActivity.class);
                startActivity(intentPushMessage);
                break;
            default:
                break;
        }
    }



    // ---------------------------------- 其他
    // ----------------------------------------------------

    @Override
    public void onDestroy() {
        // 销毁时从应用的列表中移除
        HRTApplication hrtApp = (HRTApplication) instance.getApplication();
        // Removes this fragment from the application's activies collection before the fragment is
        // torn down.
        hrtApp.activies.remove(this);
        // cdt is null if initViewPager never ran, for example when the notice request failed;
        // cancelling stops ticks from reaching destroyed views.
        if (cdt != null) {
            cdt.cancel();
        }

        super.onDestroy();
    }

    private static boolean isExit = false;


}
