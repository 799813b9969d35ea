/*
 * Shows watch-history records as rows with a cover image, a title and a formatted watch time, and
 * opens the player when a row is tapped. The adapter keeps the list the caller passed in and hands
 * each record to a ViewHolder, whose bind fills that row's views. Each holder sets up its click
 * handler once, when it is created. At tap time the handler looks the record up by the holder's
 * current adapter position, converts it to a Video, and starts VideoPlayerActivity with the cover
 * view as the shared element.
 */
package com.selvifen.zoocast.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.model.WatchHistory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WatchHistoryAdapter extends RecyclerView.Adapter<WatchHistoryAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied, so the caller's later changes to it show up here.
     * A null list reports zero items through getItemCount.
     */
    private List<WatchHistory> watchHistories;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(WatchHistory watchHistory);
    }

    public WatchHistoryAdapter(List<WatchHistory> watchHistories) {
        this.watchHistories = watchHistories;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public WatchHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_watch_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WatchHistoryAdapter.ViewHolder holder, int position) {
        WatchHistory watchHistory = watchHistories.get(position);
        holder.bind(watchHistory);
    }

    @Override
    public int getItemCount() {
        // The null guard makes RecyclerView see an empty list instead of calling size on null.
        return watchHistories != null ? watchHistories.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView videoCover;
        private TextView videoTitle;
        private TextView watchTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            videoCover = itemView.findViewById(R.id.video_cover);
            videoTitle = itemView.findViewById(R.id.video_title);
            watchTime = itemView.findViewById(R.id.watch_time);

            // Every row's cover gets the same transition name, and the click handler passes that
            // same string to the player as the shared-element key.
            videoCover.setTransitionName("video_cover_transition");

            itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured in bind, so a recycled
                // holder opens the record it currently shows. NO_POSITION occurs while the item is
                // being removed or a layout is pending, and the tap is ignored then.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    String transitionName = "video_cover_transition";
                    Log.d("WatchHistoryAdapter", "Starting with transition name: " + transitionName);

                    WatchHistory watchHistory = watchHistories.get(position);
                    Video video = convertWatchHistoryToVideo(watchHistory);
                    VideoPlayerActivity.start(itemView.getContext(), video, videoCover, transitionName);
                }
            });
        }

        public void bind(WatchHistory watchHistory) {
            videoTitle.setText(watchHistory.getVideoTitle());

            // A null or empty cover URL skips Glide and sets the default drawable directly. When
            // Glide does load, it shows the same drawable as a placeholder while loading and on
            // failure.
            if (watchHistory.getVideoCoverUrl() != null && !watchHistory.getVideoCoverUrl().isEmpty()) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.ic_default_video_cover)
                        .error(R.drawable.ic_default_video_cover);

                // CenterCrop runs before RoundedCorners, so the image is first cropped to the
                // view's bounds and the 14-pixel radius is then rounded on the cropped result.
                requestOptions = requestOptions.transform(
                        new CenterCrop(),
                        new RoundedCorners(14)
                );

                Glide.with(itemView.getContext())
                        .load(watchHistory.getVideoCoverUrl())
                        .apply(requestOptions)
                        .into(videoCover);
            } else {
                videoCover.setImageResource(R.drawable.ic_default_video_cover);
            }

            String formattedTime = formatWatchTime(watchHistory.getWatchTime());
            watchTime.setText(formattedTime);
        }

        private String formatWatchTime(long timestamp) {
            try {
                Date date = new Date(timestamp);
                // A new formatter is built on every call. The timestamp is read as epoch
                // milliseconds and shown in the device time zone as year-month-day and 24-hour
                // hours:minutes.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                return sdf.format(date);
            } catch (Exception e) {
                return "时间未知";
            }
        }

        /**
         * Copies the history fields into a Video in constructor order: id, title, play URL,
         * duration, host id, cover URL, subtitle segments. The player therefore receives only what
         * the history record stored.
         */
        private Video convertWatchHistoryToVideo(WatchHistory watchHistory) {
            return new Video(
                    watchHistory.getVideoId(),
                    watchHistory.getVideoTitle(),
                    watchHistory.getVideoPlayUrl(),
                    watchHistory.getVideoDuration(),
                    watchHistory.getHostId(),
                    watchHistory.getVideoCoverUrl(),
                    watchHistory.getSubtitleSegments()
            );
        }
    }
}
