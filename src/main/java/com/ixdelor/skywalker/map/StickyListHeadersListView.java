package com.ixdelor.skywalker.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The list of the activities screen. It is a plain ListView: no pull-to-refresh or load-more
 * header or footer is drawn, so their settings and listener have no effect.
 */
public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置滚动监听器
     */
    public void setMyScrollListener(AbsListView.OnScrollListener listener) {
        setOnScrollListener(listener);
    }

    public void setPullRefreshEnable(boolean enable) {
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void setXListViewListener(IXListViewListener listener) {
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
    }

    /**
     * 停止加载
     */
    public void stopLoadMore() {
    }

    public void setRefreshTime(String time) {
    }

    /**
     * 下拉刷新和上拉加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
