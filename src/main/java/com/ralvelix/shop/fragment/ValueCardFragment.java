package com.ralvelix.shop.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvelix.shop.FindActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.SelectValueCardActivity;
import com.ralvelix.shop.SendValueCardActivity;
import com.ralvelix.shop.ValueCardConsumeMultiActivity;
import com.ralvelix.shop.ValueCardSearchActivity;
import com.ralvelix.shop.ValueCardTemplateModifyActivity;

/**
 * 储值卡页签: 各储值卡功能的入口菜单。
 */
public class ValueCardFragment extends Fragment implements View.OnClickListener {

    private View root_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.layout_value_card, null);
            root_view.findViewById(R.id.value_card_recharge).setOnClickListener(this);
            root_view.findViewById(R.id.value_card_multi_consume).setOnClickListener(this);
            root_view.findViewById(R.id.value_card_send_muilt).setOnClickListener(this);
            root_view.findViewById(R.id.value_card_active).setOnClickListener(this);
            root_view.findViewById(R.id.value_card_published).setOnClickListener(this);
            root_view.findViewById(R.id.value_card_rule_list).setOnClickListener(this);
        } else if (root_view.getParent() != null) {
            ((ViewGroup) root_view.getParent()).removeView(root_view);
        }
        return root_view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.value_card_recharge:
                intent.setClass(getActivity(), ValueCardSearchActivity.class);
                break;
            case R.id.value_card_multi_consume:
                intent.setClass(getActivity(), ValueCardConsumeMultiActivity.class);
                break;
            case R.id.value_card_send_muilt:
                intent.setClass(getActivity(), SendValueCardActivity.class);
                break;
            case R.id.value_card_active:
                intent.setClass(getActivity(), FindActivity.class);
                intent.putExtra("from", "valuecard");
                break;
            case R.id.value_card_published:
                intent.setClass(getActivity(), SelectValueCardActivity.class);
                break;
            case R.id.value_card_rule_list:
                intent.setClass(getActivity(), ValueCardTemplateModifyActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
