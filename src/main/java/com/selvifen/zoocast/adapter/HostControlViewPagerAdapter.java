/*
 * Supplies one HostControlView per host, with the item count taken from DataManager's host list,
 * and keeps a position-to-holder map so callers can reach the view bound at a position without
 * going through the RecyclerView. One expanded flag and one action listener are shared by all
 * views. Binding applies both, and setViewExpanded, updateAllViewsVideoInfo and getView push the
 * current flag onto views that are already bound. updateAllViewsPlaySate walks the same map and
 * tells each view whether its position equals DataManager's current host index.
 */
package com.selvifen.zoocast.adapter;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.ui.HostControlView;

import java.util.HashMap;

/**
 * RecyclerView.Adapter，管理主播控制视图
 */
public class HostControlViewPagerAdapter extends RecyclerView.Adapter<HostControlViewPagerAdapter.ViewHolder> {

    /**
     * Singleton taken in the constructor; getItemCount and onBindViewHolder read its host list on
     * every call, so the item count follows that list's current size.
     */
    private DataManager dataManager;
    /**
     * Handed to each view in onBindViewHolder and reapplied in getView; views bound before
     * setControlActionListener keep the old listener until they are rebound or fetched through
     * getView.
     */
    private HostControlView.OnControlActionListener controlActionListener;
    /**
     * Shared expanded state for every host view; starts collapsed.
     */
    private boolean shouldExpandView = false;

    // 使用HashMap存储每个位置对应的ViewHolder，便于快速查找
    private HashMap<Integer, ViewHolder> viewHolderHashMap = new HashMap<>();

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        android.util.Log.d("HostControlViewPagerAdapter", "onCreateViewHolder called");
        // There is one view type, so viewType is ignored and each holder wraps a newly built
        // HostControlView.
        HostControlView hostControlView = new HostControlView(parent.getContext());
        return new ViewHolder(hostControlView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        android.util.Log.d("HostControlViewPagerAdapter", "onBindViewHolder called for position: " + position + ", shouldExpand: " + shouldExpandView + ", hosts count: " + dataManager.getAllHosts().size());

        // 设置是否应该展开视图
        HostControlView hostControlView = holder.hostControlView;

        // 无论在什么情况下，都进行设置，不要跳过
        hostControlView.setExpanded(shouldExpandView);

        // 设置位置和监听器
        hostControlView.initialize(position, controlActionListener);

        // 存储ViewHolder，便于快速查找
        // 先移除该ViewHolder之前所在位置的映射
        if (viewHolderHashMap.containsValue(holder)) {
            // A holder can be rebound to a new position, so its old key is found by identity and
            // removed. Otherwise two positions would map to the same holder, and the old position
            // would return a view now showing another host. For example, a holder bound at 0 and
            // then rebound at 3 leaves only key 3.
            Integer oldKey = null;
            for (Integer key : viewHolderHashMap.keySet()) {
                if (viewHolderHashMap.get(key) == holder) {
                    oldKey = key;
                    break;
                }
            }
            if (oldKey != null) {
                viewHolderHashMap.remove(oldKey);
            }
        }

        // 添加新的映射关系
        viewHolderHashMap.put(position, holder);

        // 数据检查逻辑
        if (dataManager.getAllHosts().isEmpty() || position < 0 || position >= dataManager.getAllHosts().size()) {
            // 数据为空或位置无效
            android.util.Log.w("HostControlViewPagerAdapter", "No hosts available or invalid position: " + position);
            return;
        }
    }
    
    @Override
    public int getItemCount() {
        return dataManager.getAllHosts().size();
    }
    
    /**
     * 设置控制操作监听器
     */
    public void setControlActionListener(HostControlView.OnControlActionListener listener) {
        this.controlActionListener = listener;
    }
    
    /**
     * 获取指定位置的HostControlView
     */
    public HostControlView getView(int position) {
        // Returns null when no holder is stored for this position.
        ViewHolder vh = viewHolderHashMap.get(position);
        if (vh != null) {
            HostControlView hostControlView = vh.hostControlView;
            if (hostControlView != null) {
                // 确保视图使用最新的状态
                hostControlView.setExpanded(shouldExpandView);
                // 确保视图使用最新的监听器
                if (controlActionListener != null) {
                    hostControlView.setControlActionListener(controlActionListener);
                }
            }
            return hostControlView;
        }
        return null;
    }

    public void updateAllViewsVideoInfo() {
        for (ViewHolder viewHolder : viewHolderHashMap.values()) {
            HostControlView hostControlView = viewHolder.hostControlView;
            if (hostControlView != null) {
                hostControlView.updateVideoInfo();
                hostControlView.setExpanded(shouldExpandView);
            }
        }
    }

    public void updateAllViewsPlaySate(int globalVideoIndex) {
        for(int position : viewHolderHashMap.keySet()) {
            // Keys are adapter positions, so only the view stored at getCurrentHostIndex gets true
            // and every other bound view gets false.
            HostControlView  hostControlView = viewHolderHashMap.get(position).hostControlView;
            if (hostControlView != null) {
                hostControlView.updatePlaybackState(globalVideoIndex, position == dataManager.getCurrentHostIndex());
            }
        }
    }

    /**
     * 获取当前视图展开状态
     */
    public boolean isViewExpanded() {
        return shouldExpandView;
    }
    
    /**
     * 设置视图展开状态
     */
    public void setViewExpanded(boolean expanded) {
        android.util.Log.d("HostControlViewPagerAdapter", "setViewExpanded, shouldExpand: " + shouldExpandView);
        // 设置展开状态
        if (expanded) shouldExpandView = true;
        else shouldExpandView = false;

        // 立即更新所有现有视图的状态
        for (ViewHolder viewHolder : viewHolderHashMap.values()) {
            HostControlView hostControlView = viewHolder.hostControlView;
            if (hostControlView != null) {
                hostControlView.updateVideoInfo();
                hostControlView.setExpanded(shouldExpandView);
            }
        }
    }

    // ViewHolder在RecyclerView中的定义
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public HostControlView hostControlView;

        public ViewHolder(@NonNull HostControlView itemView) {
            super(itemView);
            this.hostControlView = itemView;
        }
    }

    public HostControlViewPagerAdapter() {
        this.dataManager = DataManager.getInstance();
    }
}
