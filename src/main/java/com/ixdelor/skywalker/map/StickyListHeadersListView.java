package com.ixdelor.skywalker.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The list of the activities screen. It is a plain ListView: the pull-to-refresh and load-more
 * settings are only kept here, no header or footer view is drawn for them.
 */
public class StickyListHeadersListView extends ListView {
    // 是否允许下拉刷新
    private boolean mEnablePullRefresh = false;
    // 是否允许上拉加载更多
    private boolean mEnablePullLoad = false;
    private boolean mPullRefreshing = false;
    private boolean mPullLoading = false;
    // 上次刷新时间的文本
    private String mRefreshTime;
    private IXListViewListener mListViewListener;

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
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        mPullRefreshing = false;
    }

    /**
     * 停止加载
     */
    public void stopLoadMore() {
        mPullLoading = false;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
    }

    /**
     * 下拉刷新和上拉加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
