/*
 * Shows one full-screen VideoPlayerFragment per video in a list inside a ViewPager2. Fragments
 * that callers hand back through onFragmentDestroyed are reused from a queue of at most five.
 * createFragment takes a pooled fragment when there is one and otherwise builds a new one. It then
 * records the fragment in two maps, position to fragment and fragment id to position, which the
 * lookup, playback and listener methods all read. Page ids are plain positions, so setVideos
 * re-points live pages itself. onPageSelected pauses the page at currentPlayingPosition and plays
 * the new one, and pauseAllPlayback and resumeCurrentPlayback act on that same tracked position.
 */
package com.selvifen.zoocast.adapter;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.ui.VideoPlayerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 垂直滑动视频播放适配器
 * 用于ViewPager2实现TikTok风格的垂直滑动视频播放
 * 每个页面展示一个视频全屏播放
 * fragmentPool维护了VideoPlayerFragment的缓存池，最大容量为5个
 * 将滑出视频播放页的fragment归到缓存池中
 */
public class VideoVerticalPagerAdapter extends FragmentStateAdapter {
    
    private static final String TAG = "VideoVerticalPagerAdapter";
    /**
     * Upper bound for fragmentPool: onFragmentDestroyed stops adding at this size, and
     * maintainCacheSize trims anything above it.
     */
    private static final int MAX_CACHE_SIZE = 5;
    /**
     * Backing list for getItemCount and getVideoAt; setVideos replaces the reference and addVideos
     * appends to it in place.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * Listeners are kept here so fragments created later receive them too; the setters also push
     * them to every mapped and pooled fragment.
     */
    private VideoPlayerFragment.OnVideoCompletionListener onVideoCompletionListener;
    private VideoPlayerFragment.OnVideoClickListener onVideoClickListener;
    
    // Fragment缓存池 - 维护VideoPlayerFragment的缓存池，最大容量为5个
    private Queue<VideoPlayerFragment> fragmentPool = new LinkedList<>();
    
    // Position to Fragment 映射 - 用于快速查找当前位置的Fragment
    private Map<Integer, VideoPlayerFragment> positionToFragmentMap = new HashMap<>();
    
    // Fragment到Position的反向映射 - 用于Fragment销毁时清理映射
    private Map<String, Integer> fragmentToPositionMap = new HashMap<>();
    
    // 当前正在播放的位置
    private int currentPlayingPosition = -1;
    
    public VideoVerticalPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
    
    @Override
    public Fragment createFragment(int position) {
        // video is null when position is outside the list, and that null is still passed on to
        // updateVideo or newInstance.
        Video video = getVideoAt(position);
        Log.d(TAG, "createFragment for position: " + position + ", video: " + (video != null ? video.getTitle() : "null"));
        
        VideoPlayerFragment fragment;
        
        // 优先从缓存池获取Fragment
        if (!fragmentPool.isEmpty()) {
            // The pool is a LinkedList used as a FIFO queue, so the fragment returned longest ago
            // is reused first.
            fragment = fragmentPool.poll();
            Log.d(TAG, "Reusing fragment from pool: " + fragment.getFragmentId());
            
            // 更新Fragment的视频数据
            fragment.updateVideo(video);
            
            // 清除旧的Position映射
            Integer oldPosition = fragmentToPositionMap.get(fragment.getFragmentId());
            // Drops any position still pointing at this reused fragment, so that old position
            // cannot resolve to a page that now shows another video.
            if (oldPosition != null) {
                positionToFragmentMap.remove(oldPosition);
                Log.d(TAG, "Removed old position mapping: " + oldPosition);
            }
        } else {
            // 缓存池为空，创建新的Fragment
            fragment = VideoPlayerFragment.newInstance(video);
            Log.d(TAG, "Created new fragment: " + fragment.getFragmentId());
        }
        
        // 设置监听器
        if (onVideoClickListener != null) {
            fragment.setOnVideoClickListener(onVideoClickListener);
        }
        if (onVideoCompletionListener != null) {
            fragment.setOnVideoCompletionListener(onVideoCompletionListener);
        }
        
        // 更新映射关系
        positionToFragmentMap.put(position, fragment);
        // Both maps are written together: onFragmentDestroyed finds the fragment by position, and
        // the id entry lets a later reuse find and clear the old position.
        fragmentToPositionMap.put(fragment.getFragmentId(), position);
        
        // 限制缓存池大小
        maintainCacheSize();
        
        // Total is pooled plus mapped fragments, the same sum getCachedFragmentCount returns.
        Log.d(TAG, "Cache status - Pool: " + fragmentPool.size() + ", Active: " + positionToFragmentMap.size() + ", Total: " + (fragmentPool.size() + positionToFragmentMap.size()));
        
        return fragment;
    }
    
    @Override
    public boolean containsItem(long itemId) {
        // Because getItemId returns the position, an id is valid exactly when it is a current
        // index; with 3 videos, ids 0 to 2 are kept and id 3 is dropped.
        return itemId >= 0 && itemId < getItemCount();
    }
    
    /**
     * 当Fragment被销毁时调用，将其归入缓存池
     * @param position 销毁Fragment的位置
     */
    public void onFragmentDestroyed(int position) {
        // Callers report destruction by position; a position with no mapped fragment is ignored.
        // Playback is stopped before pooling so a reused instance does not keep playing its old
        // video.
        VideoPlayerFragment fragment = positionToFragmentMap.get(position);
        if (fragment != null) {
            Log.d(TAG, "Fragment destroyed: " + fragment.getFragmentId() + " from position: " + position);
            
            // 暂停并清理Fragment的播放
            fragment.forceStopPlayback();
            
            // 从位置映射中移除
            positionToFragmentMap.remove(position);
            fragmentToPositionMap.remove(fragment.getFragmentId());
            
            // 将Fragment放入缓存池
            if (fragmentPool.size() < MAX_CACHE_SIZE) {
                // With five fragments already pooled, a sixth is only unmapped here and this
                // adapter keeps no reference to it.
                fragmentPool.offer(fragment);
                Log.d(TAG, "Fragment added to pool: " + fragment.getFragmentId());
            } else {
                Log.d(TAG, "Cache pool full, fragment will be destroyed: " + fragment.getFragmentId());
            }
        }
    }
    
    /**
     * 维护缓存池大小，移除超出限制的Fragment
     */
    private void maintainCacheSize() {
        // Trims from the head of the queue, so the longest-pooled fragments go first until
        // MAX_CACHE_SIZE remain.
        while (fragmentPool.size() > MAX_CACHE_SIZE) {
            VideoPlayerFragment removedFragment = fragmentPool.poll();
            if (removedFragment != null) {
                fragmentToPositionMap.remove(removedFragment.getFragmentId());
                Log.d(TAG, "Removed fragment from pool due to size limit: " + removedFragment.getFragmentId());
            }
        }
    }
    
    public void setVideos(List<Video> videos) {
        // A null list becomes an empty one. A non-null list is stored as given, not copied, so
        // addVideos later appends into the caller's own list.
        this.videos = videos != null ? videos : new ArrayList<>();
        Log.d(TAG, "setVideos called with " + this.videos.size() + " videos");
        
        // 清除缓存池，因为视频数据已更新
        fragmentPool.clear();
        // Ids are positions, so ViewPager2 keeps the pages it has created. Each attached page in
        // range stays mapped and is given the video now at its position; the others are dropped.
        for (Integer position : new ArrayList<>(positionToFragmentMap.keySet())) {
            // Loops over a copy of the keys because entries are removed inside the loop. For
            // example, with pages 0, 1 and 2 attached and a new list of 2 videos, pages 0 and 1
            // get their new videos and page 2 is unmapped.
            VideoPlayerFragment fragment = positionToFragmentMap.get(position);
            if (fragment.isAdded() && position < this.videos.size()) {
                fragment.updateVideo(this.videos.get(position));
            } else {
                positionToFragmentMap.remove(position);
                fragmentToPositionMap.remove(fragment.getFragmentId());
            }
        }
        // Reset so the next onPageSelected plays its page even when it has the same index as the
        // page played before.
        currentPlayingPosition = -1;
        
        notifyDataSetChanged();
    }
    
    public void addVideos(List<Video> newVideos) {
        // A null list is ignored. Appending leaves every existing position on the same video, so
        // the pool and the mapped pages are left alone.
        if (newVideos != null) {
            // Unlike setVideos, the pool is kept and no page is given another video, because
            // appending leaves every existing position pointing at the same video.
            this.videos.addAll(newVideos);
            notifyDataSetChanged();
        }
    }
    
    /**
     * 获取指定位置的视频
     * @param position 位置索引
     * @return 视频对象，如果位置无效则返回null
     */
    public Video getVideoAt(int position) {
        if (position >= 0 && position < videos.size()) {
            Video video = videos.get(position);
            Log.d(TAG, "getVideoAt(" + position + "): " + (video != null ? video.getTitle() : "null"));
            return video;
        }
        // With an empty list the logged range reads 0 to -1.
        Log.w(TAG, "getVideoAt(" + position + "): position out of range (0-" + (videos.size() - 1) + ")");
        return null;
    }
    
    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount called: " + videos.size());
        return videos.size();
    }
    
    /**
     * 获取视频列表
     * @return 视频列表
     */
    public List<Video> getVideos() {
        // Returns a copy, so changes made by the caller do not reach the adapter's list.
        return new ArrayList<>(videos);
    }
    
    /**
     * 设置视频点击监听器
     * @param listener 视频点击监听器
     */
    public void setOnVideoClickListener(VideoPlayerFragment.OnVideoClickListener listener) {
        // Also updates mapped and pooled fragments, so a listener set after pages exist still
        // reaches them.
        this.onVideoClickListener = listener;
        // 更新所有已存在的Fragment的点击监听器
        for (VideoPlayerFragment fragment : positionToFragmentMap.values()) {
            fragment.setOnVideoClickListener(listener);
        }
        // 更新缓存池中Fragment的点击监听器
        for (VideoPlayerFragment fragment : fragmentPool) {
            fragment.setOnVideoClickListener(listener);
        }
    }
    
    /**
     * 设置视频播放完成监听器
     * @param listener 视频播放完成监听器
     */
    public void setOnVideoCompletionListener(VideoPlayerFragment.OnVideoCompletionListener listener) {
        this.onVideoCompletionListener = listener;
        // 更新所有已存在的Fragment的播放完成监听器
        for (VideoPlayerFragment fragment : positionToFragmentMap.values()) {
            fragment.setOnVideoCompletionListener(listener);
        }
        // 更新缓存池中Fragment的播放完成监听器
        for (VideoPlayerFragment fragment : fragmentPool) {
            fragment.setOnVideoCompletionListener(listener);
        }
    }
    
    /**
     * 根据position获取对应的Fragment实例
     * @param position 位置索引
     * @return VideoPlayerFragment实例，如果不存在则返回null
     */
    public VideoPlayerFragment getFragmentAt(int position) {
        // 首先检查位置映射缓存
        VideoPlayerFragment fragment = positionToFragmentMap.get(position);
        // A mapped fragment that is not attached to its host is reported as absent.
        if (fragment != null && fragment.isAdded()) {
            return fragment;
        }
        return null;
    }
    
    /**
     * 获取当前缓存的Fragment数量
     * @return 缓存池中和映射表中的Fragment总数
     */
    public int getCachedFragmentCount() {
        // 当有过position置位，缓存值的Fragment会分别存在positionToFragmentMap和fragmentPool当中
        return fragmentPool.size() + positionToFragmentMap.size();
    }
    
    /**
     * 获取缓存统计信息
     * @return 缓存统计字符串
     */
    public String getCacheStatus() {
        return "Cache Status - Pool: " + fragmentPool.size() + ", Active: " + positionToFragmentMap.size() + ", Total: " + getCachedFragmentCount();
    }

    /**
     * 获取已缓存的position位置
     * @return 已缓存的position位置
     */
    public String getCachedPositions() {
        // Lists only attached mapped positions, in HashMap iteration order, for example "[0,1]";
        // with none it gives "[]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Map.Entry<Integer, VideoPlayerFragment> entry : positionToFragmentMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isAdded()) {
                sb.append(entry.getKey()).append(",");
            }
        }
        // A length above 1 means at least one position was written, followed by a trailing comma.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1); // Remove the last comma
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * 手动清理所有缓存的Fragment
     */
    public void cleanupCache() {
        // Stops the mapped fragments but keeps their mappings, so getFragmentAt can still return
        // them; only the pool is emptied.
        Log.d(TAG, "Manual cache cleanup called");
        
        // 停止所有活跃的Fragment播放
        for (VideoPlayerFragment fragment : positionToFragmentMap.values()) {
            if (fragment != null) {
                fragment.forceStopPlayback();
            }
        }
        
        // 清空缓存池
        fragmentPool.clear();
        
        Log.d(TAG, "Cache cleaned up");
    }
    
    /**
     * 清理指定位置的缓存
     * @param position 要清理的位置
     */
    public void cleanupCache(int position) {
        Log.d(TAG, "Manual cache cleanup called for position: " + position);
        
        // Stops just this position's fragment, if one is mapped; a position outside the video list
        // also triggers the full cleanup.
        VideoPlayerFragment fragment = positionToFragmentMap.get(position);
        if (fragment != null) {
            fragment.forceStopPlayback();
        }
        
        // 如果指定位置超出范围，则清理所有
        if (position < 0 || position >= videos.size()) {
            cleanupCache();
        }
        
        Log.d(TAG, "Cache cleaned up for position: " + position);
    }
    
    /**
     * 若指定位置有效且尚未创建Fragment，则记录预加载日志
     * @param position 要预加载的位置
     */
    public void preloadFragment(int position) {
        // Only logs, and only for an in-range position that has no mapped fragment; no fragment is
        // created here.
        if (position < 0 || position >= videos.size()) {
            return;
        }
        
        if (!positionToFragmentMap.containsKey(position)) {
            Log.d(TAG, "Preloading fragment for position: " + position);
        }
    }
    

    
    /**
     * 当页面切换时调用，只激活当前位置的Fragment
     * @param position 当前选中的位置
     */
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected: " + position + ", currentPlayingPosition: " + currentPlayingPosition);
        
        // Selecting the page that is already playing does nothing, so that video is not restarted.
        if (position == currentPlayingPosition) {
            // 位于同一页面，不需要处理
            return;
        }
        
        // 暂停之前播放的视频
        if (currentPlayingPosition != -1) {
            VideoPlayerFragment previousFragment = positionToFragmentMap.get(currentPlayingPosition);
            if (previousFragment != null && previousFragment.isAdded()) {
                Log.d(TAG, "Stopping playback at position: " + currentPlayingPosition);
                // 暂停之前的视频
                previousFragment.pauseVideo();
            }
        }
        
        // 激活当前位置的视频
        VideoPlayerFragment currentFragment = positionToFragmentMap.get(position);
        // If the new page has no attached fragment yet, the position resets to -1, so a later call
        // for the same position tries again instead of returning early.
        if (currentFragment != null && currentFragment.isAdded()) {
            Log.d(TAG, "Starting playback at position: " + position);
            // 激活当前视频
            currentFragment.playVideo();
            currentPlayingPosition = position;
        } else {
            Log.w(TAG, "Fragment not available for position: " + position);
            currentPlayingPosition = -1;
        }
    }
    
    /**
     * 获取当前播放的位置
     * @return 当前播放位置，-1表示没有播放中的视频
     */
    public int getCurrentPlayingPosition() {
        return currentPlayingPosition;
    }
    
    /**
     * 设置当前播放位置
     * @param position 位置索引
     */
    public void setCurrentPlayingPosition(int position) {
        // Out-of-range positions are ignored; valid ones go through onPageSelected, so the same
        // pause-then-play steps apply.
        if (position >= 0 && position < videos.size()) {
            onPageSelected(position);
        }
    }
    
    /**
     * 暂停所有播放中的视频
     */
    public void pauseAllPlayback() {
        Log.d(TAG, "Pausing all playback");
        for (VideoPlayerFragment fragment : positionToFragmentMap.values()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.pauseVideo();
            }
        }
        // Reset to -1, so a following onPageSelected starts playback for any position, including
        // the one just paused.
        currentPlayingPosition = -1;
    }
    
    /**
     * 恢复当前位置的播放
     */
    public void resumeCurrentPlayback() {
        // Does nothing while the position is -1, or when the fragment there is missing or
        // detached.
        if (currentPlayingPosition != -1) {
            VideoPlayerFragment currentFragment = positionToFragmentMap.get(currentPlayingPosition);
            if (currentFragment != null && currentFragment.isAdded()) {
                Log.d(TAG, "Resuming playback at position: " + currentPlayingPosition);
                currentFragment.playVideo();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which is why containsItem checks only a range and setVideos updates
        // pages itself.
        return position;
    }
}
