/*
 * Shows a playlist with a fixed header row at adapter position 0 and one row per video after it,
 * so video index i sits at adapter position i + 1 wherever positions are computed. The row whose
 * video id equals currentVideoId is drawn bold in highlightColor with its audio animation running;
 * the others use the default colour with the animation stopped. Changing the current id refreshes
 * only the old and new rows, while a colour change or a new list rebinds every row.
 * updateCurrentVideoRemainingTime writes a time straight into the current video's visible row
 * through the RecyclerView given by setRecyclerView.
 */
package com.selvifen.zoocast.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.ui.AudioAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class HostVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Video> videos;
    /**
     * Id of the video shown as playing; while it is null no row matches, so nothing is highlighted
     * and remaining-time updates return early.
     */
    private String currentVideoId;
    private final OnVideoClickListener listener;
    private int highlightColor; // 存储当前高亮颜色
    /**
     * Used only by updateCurrentVideoRemainingTime, so setRecyclerView must be called before that
     * method runs.
     */
    private RecyclerView hostPlaylistRecyclerView; // RecyclerView引用

    // 视图类型常量
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_VIDEO = 1;

    // 定义一个接口，用于处理列表项的点击事件
    public interface OnVideoClickListener {
        void onVideoClick(Video video);
    }

    public HostVideoListAdapter(List<Video> videos, String currentVideoId,
                                OnVideoClickListener listener) {
        this.videos = videos;
        this.currentVideoId = currentVideoId;
        this.listener = listener;
        this.highlightColor = Color.parseColor("#F0FFFFFF"); // 默认白色
    }

    // 设置RecyclerView引用
    public void setRecyclerView(RecyclerView recyclerView) {
        this.hostPlaylistRecyclerView = recyclerView;
    }

    public String getCurrentVideoId() {
        return currentVideoId;
    }

    // 设置视频列表
    public void setVideos(List<Video> videos, String currentVideoId) {
        // Every row is rebound, since the new list may hold other or fewer videos.
        this.videos = videos;
        // Called after the new list is stored, so the lookups for the old and new ids search the
        // new list; notifyDataSetChanged then rebinds every row anyway.
        setCurrentVideoId(currentVideoId);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // 创建标题ViewHolder
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_past_programs, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            // 创建视频项ViewHolder
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_host_video, parent, false);
            return new VideoViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            // 标题不需要绑定数据
            return;
        } else {
            // 视频项需要减去标题占用的位置
            int videoPosition = position - 1;
            // Position 0 is the header, so adapter position 3 reads videos.get(2). The row is last
            // when videoPosition equals videos.size() - 1, and that hides its divider.
            Video video = videos.get(videoPosition);
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.bind(video, currentVideoId, listener, videoPosition == videos.size() - 1, highlightColor);
        }
    }

    @Override
    public int getItemCount() {
        // 总数量为视频数量加1(标题)
        return videos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 第一个位置显示标题，其他位置显示视频项
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_VIDEO;
    }

    public void updateHighlightColor(int color) {
        this.highlightColor = color;
        // 通知适配器数据发生变化，使所有视图重新绑定
        notifyDataSetChanged();
    }

    public void setCurrentVideoId(String videoId) {
      String oldCurrentVideoId = currentVideoId;
      currentVideoId = videoId;
      // Rows are refreshed only when a previous id existed and differs. Setting the same id does
      // nothing, and going from null to an id refreshes no row, so the highlight then waits for a
      // full rebind such as the one in setVideos.
      if (oldCurrentVideoId != null && !oldCurrentVideoId.equals(currentVideoId)) {
        updateItemHighlight(oldCurrentVideoId);
        updateItemHighlight(currentVideoId);
      }
    }

    /**
     * 更新指定视频项的高亮显示状态，不触发整个列表刷新
     */
    private void updateItemHighlight(String videoId) {
        // 查找需要更新的视频项位置
        for (int i = 0; i < videos.size(); i++) {
            Video video = videos.get(i);
            // Only the first video with a matching id is refreshed; with no match nothing is
            // notified.
            if (video.getId().equals(videoId)) {
                // 注意：需要加上标题项的偏移量
                int adapterPosition = i + 1;
                // 只更新这一项，不刷新整个列表
                notifyItemChanged(adapterPosition);
                break;
            }
        }
    }

    public void updateCurrentVideoRemainingTime(long remainingTime) {
        // 如果没有当前视频ID，直接返回
        if (currentVideoId == null) {
            return;
        }

        // 查找当前视频的位置
        for (int i = 0; i < videos.size(); i++) {
            Video video = videos.get(i);
            if (video.getId().equals(currentVideoId)) {
                // 确保剩余时间不为负数
                if (remainingTime < 0) {
                    // A negative time is clamped, so -500 shows as 00:00.
                    remainingTime = 0;
                }

                // 获取该位置的ViewHolder
                int adapterPosition = i + 1; // 加上标题项
                // Returns null for rows not currently laid out, so an off-screen current row is
                // not updated here; when it is bound again it shows the video's full duration
                // instead.
                RecyclerView.ViewHolder viewHolder = hostPlaylistRecyclerView.findViewHolderForAdapterPosition(adapterPosition);
                if (viewHolder instanceof HostVideoListAdapter.VideoViewHolder) {
                    // 调用VideoViewHolder的方法直接更新显示，而不是通过updateDurationDisplay
                    ((HostVideoListAdapter.VideoViewHolder) viewHolder).updateRemainingTime(remainingTime);
                }
                break;
            }
        }
    }

    // 标题视图的ViewHolder
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final TextView durationTextView;
        private final ImageView coverImageView;
        private final AudioAnimationView audioAnimationView;
        private final View divider;

        /**
         * Text colour for rows that are not current. It equals the adapter's initial
         * highlightColor, so until updateHighlightColor is called the current row differs only by
         * bold type and the animation.
         */
        private final int defaultTextColor = Color.parseColor("#F0FFFFFF");

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.video_title_text_view);
            durationTextView = itemView.findViewById(R.id.video_duration_text);
            coverImageView = itemView.findViewById(R.id.video_cover_image);
            divider = itemView.findViewById(R.id.video_item_divider);
            audioAnimationView = itemView.findViewById(R.id.audio_animation_view);
        }

        public void bind(final Video video, String currentVideoId, final OnVideoClickListener listener, boolean isLastItem, int highlightColor) {
            titleTextView.setText(video.getTitle());

            // 设置时长
            if (video.getId().equals(currentVideoId)) {
                // The current row first shows its full duration through the remaining-time
                // formatter, which clamps negatives; later calls to updateRemainingTime overwrite
                // it.
                updateRemainingTimeDisplay(video.getDuration());
            } else {
                updateDurationDisplay(video.getDuration());
            }

            if (isLastItem) {
                // INVISIBLE rather than GONE keeps the divider's space in the layout.
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            // 设置封面图片
            if (video.getCoverImageUrl() != null && !video.getCoverImageUrl().isEmpty()) {
                // 使用Glide加载圆角图片
                RequestOptions requestOptions = new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(32)) // 应用centerCrop和圆角变换
                        .placeholder(R.drawable.ic_default_video_cover) // 占位图
                        .error(R.drawable.ic_default_video_cover); // 错误时使用默认图片

                Glide.with(itemView.getContext())
                        .load(video.getCoverImageUrl())
                        .apply(requestOptions)
                        .into(coverImageView);
            } else {
                // Without a cover URL the default image is set directly, which also replaces any
                // image a recycled row was still showing.
                coverImageView.setImageResource(R.drawable.ic_default_video_cover);
            }

            // 设置标题样式，高亮当前视频
            if(video.getId().equals(currentVideoId)) {
                titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                titleTextView.setTextColor(highlightColor);

                // 更新音频动画视图的颜色
                audioAnimationView.setAudioBarColor(highlightColor);
                // 启动动画效果
                audioAnimationView.startAnimation();

            } else {
                titleTextView.setTypeface(Typeface.DEFAULT);
                titleTextView.setTextColor(defaultTextColor);

                // 停止动画
                audioAnimationView.stopAnimation();
            }

            // Set on every bind so a recycled row reports the video it now shows.
            itemView.setOnClickListener(v -> listener.onVideoClick(video));
        }

        /**
         * 更新时长显示
         */
        private void updateDurationDisplay(long durationInMillis) {
            // Only whole seconds count: 125,999 ms gives 125 s and shows 02:05, and anything under
            // 1000 ms shows 00:00. Minutes do not roll into hours, so 3,725,000 ms shows 62:05.
            long durationInSeconds = durationInMillis / 1000;
            if (durationInSeconds > 0) {
                int minutes = (int) (durationInSeconds / 60);
                int seconds = (int) (durationInSeconds % 60);
                durationTextView.setText(String.format("%02d:%02d", minutes, seconds));
            } else {
                durationTextView.setText("00:00");
            }
        }

        /**
         * 更新剩余时间显示（用于当前正在播放的视频）
         */
        private void updateRemainingTimeDisplay(long remainingTimeInMillis) {
            // 确保剩余时间不小于0
            if (remainingTimeInMillis < 0) {
                remainingTimeInMillis = 0;
            }

            // 更新时长显示
            long durationInSeconds = remainingTimeInMillis / 1000;
            // Formats the clamped value the same way as updateDurationDisplay, for example 59,400
            // ms gives 59 s and shows 00:59.
            if (durationInSeconds > 0) {
                int minutes = (int) (durationInSeconds / 60);
                int seconds = (int) (durationInSeconds % 60);
                durationTextView.setText(String.format("%02d:%02d", minutes, seconds));
            } else {
                durationTextView.setText("00:00");
            }
        }

        /**
         * 公共方法，用于从外部更新剩余时间显示
         */
        public void updateRemainingTime(long remainingTimeInMillis) {
            updateRemainingTimeDisplay(remainingTimeInMillis);
        }
    }
}
