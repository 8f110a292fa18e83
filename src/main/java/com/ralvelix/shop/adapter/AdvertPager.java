/*
 * Feeds a ViewPager from a caller-owned list of ready-made views, attaching a view when the pager
 * asks for its page and detaching it when the page is dropped.
 */
package com.ralvelix.shop.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the home notice carousel. Keeps the caller's list, so the caller changes the list and
 * then calls notifyDataSetChanged.
 */
public class AdvertPager extends PagerAdapter {
    private ArrayList<View> views;

    public AdvertPager(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the view itself, because instantiateItem returns the view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, and adding a view that is still attached throws
        // IllegalStateException, so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so changes to
        // the list always show.
        return POSITION_NONE;
    }
}
