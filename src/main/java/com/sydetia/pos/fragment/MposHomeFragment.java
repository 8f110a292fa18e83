/*
 * Home menu screen for the POS flow. The layout is inflated once and cached in root_view, and
 * seven tiles are bound to this fragment as their shared click listener. onClick maps the tapped
 * tile's id to the activity it launches. The member-sale tile reuses the shop search screen with a
 * string extra. When the fragment is destroyed, it also tears down the shared
 * PubString.mposConnect device link, if one exists.
 */
package com.sydetia.pos.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvelix.shop.R;
import com.ralvelix.shop.SearchActivity;
import com.sydetia.pos.activity.BalanceActivity;
import com.sydetia.pos.activity.SaleActivity;
import com.sydetia.pos.activity.SettingActivity;
import com.sydetia.pos.activity.VoidActivity;
import com.sydetia.pos.utils.PubString;

public class MposHomeFragment extends Fragment implements
        View.OnClickListener {

    private LinearLayout llSale;
    private LinearLayout llVoid;
    private LinearLayout llBalance;
    private LinearLayout llVipSale;
    private LinearLayout llSet;
    private LinearLayout llSignOut;
    private LinearLayout llSignIn;
    private LinearLayout llFlush;
    private LinearLayout llSearch;
    /**
     * Cached view, so the layout is inflated and initView binds listeners only on the first
     * onCreateView call; later calls return this same instance.
     */
    private View root_view;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (root_view == null) {
            // The layout is inflated with a null parent, so the container's layout params are not
            // applied to the root; that is why InflateParams is suppressed.
            root_view = inflater.inflate(R.layout.mpos_home_activity,null);
            initView(root_view);

        }
        return root_view;
    }

    @SuppressLint("InflateParams")
    private void initView(View rootView) {

        llSale = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_sale);
        llVoid = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_void);
        llBalance = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_balance);
        llVipSale = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_vip_sale);
        llSet = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_set);
        llSignOut = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_signout);
        llSearch = (LinearLayout) rootView.findViewById(R.id.hrt_home_ll_search);

        llSale.setOnClickListener(this);
        llVoid.setOnClickListener(this);
        llBalance.setOnClickListener(this);
        llVipSale.setOnClickListener(this);
        llSet.setOnClickListener(this);
        llSignOut.setOnClickListener(this);
        llSearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Ids not listed here fall through to default and do nothing, so a new tile needs both a
        // binding in initView and a case here.
        switch (v.getId()) {
            case R.id.hrt_home_ll_sale:// 消费
                intent = new Intent(getActivity(), SaleActivity.class);
                startActivity(intent);

                break;
            case R.id.hrt_home_ll_vip_sale:// 会员消费
                // This is the imported com.ralvelix.shop SearchActivity, while the
                // transaction-query case below names com.sydetia.pos.activity.SearchActivity in
                // full because the two classes share a simple name.
                intent = new Intent(getActivity(), SearchActivity.class);
                // The extra is the String "1", not an int, so the receiving screen must read it
                // with getStringExtra.
                intent.putExtra("sale_type", "1");
                startActivity(intent);
                break;
            case R.id.hrt_home_ll_void:// 撤销
                intent = new Intent(getActivity(), VoidActivity.class);
                startActivity(intent);
                break;
            case R.id.hrt_home_ll_balance:// 查询余额
                intent = new Intent(getActivity(), BalanceActivity.class);
                startActivity(intent);
                break;

            case R.id.hrt_home_ll_signout:// 签退
                // SignOutActivity lives in this fragment package, so it needs no import.
                intent = new Intent(getActivity(), SignOutActivity.class);
                startActivity(intent);
                break;
            case R.id.hrt_home_ll_search:// 交易查询
                intent = new Intent(getActivity(), com.sydetia.pos.activity.SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.hrt_home_ll_set:// 设置

                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // mposConnect is a static shared by all screens, so destroying this fragment closes the
        // link for everyone; the null check covers the case where no connection was ever created.
        if (PubString.mposConnect != null)
            PubString.mposConnect.onDestroy();
        super.onDestroy();
    }

}
