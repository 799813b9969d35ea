/*
 * Binds each Letter to a row showing the host's avatar and name, the letter text and when it was
 * sent. Each row is in one of three reply states: a playable reply video with share and unread
 * markers, a reply title with its time, or a progress bar for a pending reply. Host details come
 * from DataManager by the letter's anchor id. Pending progress comes live from
 * CheckReplyProgressManager when it tracks this letter, and otherwise from time elapsed since
 * sending. Clicking a reply video builds a Video from the letter's fields, marks the letter read
 * in memory and opens VideoPlayerActivity with a shared-element transition.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.message.CheckReplyProgressManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.ui.dialog.VideoSharePosterDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.LetterViewHolder> {
    
    /**
     * The reference is kept as passed, without copying, and is swapped wholesale by updateLetters;
     * it may be null, which getItemCount turns into zero rows.
     */
    private List<Letter> letters;
    private final Context context;
    private final DataManager dataManager;
    /**
     * Built once with the "MM-dd HH:mm" pattern in the default locale and reused by formatTime for
     * reply times; send times use a separate pattern built in formatDateTime.
     */
    private final SimpleDateFormat timeFormat;
    
    public LetterAdapter(Context context, List<Letter> letters) {
        this.context = context;
        this.letters = letters;
        this.dataManager = DataManager.getInstance();
        this.timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    }
    
    /**
     * Passing parent with attachToRoot false gives the row its layout params from the RecyclerView
     * while leaving attachment to the RecyclerView itself.
     */
    @Override
    public LetterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_letter, parent, false);
        return new LetterViewHolder(view);
    }
    
    /**
     * Rows are recycled, so each branch below sets the visibility of the reply-video block, the
     * no-reply block and the share button itself rather than relying on inflated defaults;
     * otherwise a row that last showed a video could keep its share button while showing a pending
     * letter.
     */
    @Override
    public void onBindViewHolder(LetterViewHolder holder, int position) {
        Letter letter = letters.get(position);
        
        // 获取主播信息
        Host host = dataManager.getHostById(letter.getAnchorId());
        // The fallback name also feeds the sent-time sentence and, for pending letters, the
        // time-based phase text.
        String hostName = host != null ? host.getName() : "未知主播";
        
        // With a host, the default avatar serves both as the placeholder while loading and as the
        // fallback when the load fails, all circle-cropped.
        if (host != null) {
            RequestOptions options = new RequestOptions()
                .circleCrop()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar);
            
            if (host.getAvatarUrl() != null && !host.getAvatarUrl().isEmpty()) {
                Glide.with(holder.imgHostAvatar.getContext())
                    .load(host.getAvatarUrl())
                    .apply(options)
                    .into(holder.imgHostAvatar);
            } else {
                // An empty URL still goes through Glide with the default drawable, so it is
                // circle-cropped like a loaded avatar.
                Glide.with(holder.imgHostAvatar.getContext())
                    .load(R.drawable.avatar)
                    .apply(options)
                    .into(holder.imgHostAvatar);
            }
        } else {
            // Without a host there are no shared options, so circle cropping is applied directly
            // to the default avatar.
            Glide.with(holder.imgHostAvatar.getContext())
                .load(R.drawable.avatar)
                .circleCrop()
                .into(holder.imgHostAvatar);
        }
        
        // 设置主播名
        holder.txtHostName.setText(hostName);
        
        // 格式化写信时间
        String dateTimeStr = formatDateTime(letter.getSentTime());
        // Uses the resolved host name, so a missing host or unknown send time still gives a
        // complete sentence built from the placeholder texts.
        String sendTime = "你在" + dateTimeStr + "写给" + hostName + "的信";
        
        // 设置信件内容
        String sendContent = letter.getSendContent();
        holder.txtSendContent.setText(sendContent);
        holder.txtSendTime.setText(sendTime);
        
        // 根据是否有回复视频设置界面
        if (letter.getReplyVideoPlayUrl() != null && !letter.getReplyVideoPlayUrl().isEmpty()) {
            // 有回复视频的情况
            holder.layoutReplyVideo.setVisibility(View.VISIBLE);
            // The video state is chosen by a non-empty play URL alone; a reply title without a URL
            // falls through to the second state.
            holder.layoutNoReply.setVisibility(View.GONE);
            holder.shareBtn.setVisibility(View.VISIBLE);
            
            // 设置视频标题
            holder.txtReplyVideoTitle.setText(letter.getReplyVideoTitle());
            
            // 加载视频封面
            if (letter.getReplyVideoCoverUrl() != null && !letter.getReplyVideoCoverUrl().isEmpty()) {
                // CenterCrop runs first to fill the cover frame, then TopCornersTransformation
                // with a value of 20 is applied to the cropped bitmap.
                RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(), new TopCornersTransformation(holder.imgReplyVideoCover.getContext(), 20))
                    .placeholder(R.drawable.ic_default_video_cover)
                    .error(R.drawable.ic_default_video_cover);
                    
                Glide.with(holder.imgReplyVideoCover.getContext())
                    .load(letter.getReplyVideoCoverUrl())
                    .apply(requestOptions)
                    .into(holder.imgReplyVideoCover);
            } else {
                holder.imgReplyVideoCover.setImageResource(R.drawable.ic_default_video_cover);
            }
            
            // 格式化回复时间
            String replyTime = formatTime(letter.getReplyTime());
            // Reply time uses the shorter month-day format; a zero or negative timestamp shows the
            // placeholder text instead.
            holder.txtReplyTime.setText(replyTime);
            holder.txtReplyTime.setVisibility(View.VISIBLE);
            
            // 设置未读标签
            if (letter.getReplyVideoId() != null && !letter.getReplyVideoId().isEmpty() && !letter.isRead()) {
                // The badge needs both a non-empty reply video id and an unread flag, so a reply
                // with a play URL but no id never shows as unread.
                holder.txtUnreadLabel.setVisibility(View.VISIBLE);
            } else {
                holder.txtUnreadLabel.setVisibility(View.GONE);
            }
            
            // 设置视频封面的过渡名称
            holder.imgReplyVideoCover.setTransitionName("video_cover_transition");
            
            // 设置分享按钮点击事件
            holder.shareBtn.setOnClickListener(v -> {
                // 解析字幕信息
                List<SubtitleSegment> subtitleSegments = new ArrayList<>();
                // Subtitles arrive as a JSON string and are parsed with Gson on each click into
                // SubtitleSegment objects; a null or empty string leaves the list empty.
                if (letter.getReplyVideoSubtitles() != null && !letter.getReplyVideoSubtitles().isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        Type subtitleListType = new TypeToken<List<SubtitleSegment>>(){}.getType();
                        subtitleSegments = gson.fromJson(letter.getReplyVideoSubtitles(), subtitleListType);
                        // Gson returns null for input such as the JSON literal null, so the list
                        // is replaced to keep the Video from receiving null subtitles.
                        if (subtitleSegments == null) {
                            subtitleSegments = new ArrayList<>();
                        }
                    } catch (Exception e) {
                        // Malformed subtitles are logged and dropped, so the dialog still opens
                        // with an empty subtitle list instead of the click throwing.
                        Log.e("LetterAdapter", "Error parsing subtitles for video " + letter.getReplyVideoId() + ": " + e.getMessage());
                        subtitleSegments = new ArrayList<>();
                    }
                }
                
                // 创建Video对象用于分享
                Video replyVideo = new Video(
                    letter.getReplyVideoId(), 
                    letter.getReplyVideoTitle(), 
                    letter.getReplyVideoPlayUrl(), 
                    letter.getReplyVideoDuration() != null ? letter.getReplyVideoDuration() * 1000L : 0L,
                    String.valueOf(letter.getAnchorId()), 
                    letter.getReplyVideoCoverUrl(),
                    subtitleSegments
                );
                
                // 打开分享弹窗
                // The Video for sharing carries the duration multiplied by 1000 as a long (90
                // becomes 90000L). The play path below passes the raw value as an int, so the two
                // objects differ in this field.
                VideoSharePosterDialog posterDialog = new VideoSharePosterDialog(context, replyVideo, 0L);
                posterDialog.show();
            });
            
            // 设置回复视频项点击事件
            holder.layoutReplyVideo.setOnClickListener(v -> {
                // 解析字幕信息
                List<SubtitleSegment> subtitleSegments = new ArrayList<>();
                // Same parsing as the share handler, repeated because each click builds its own
                // Video; both fall back to an empty list on null, empty or unparsable input.
                if (letter.getReplyVideoSubtitles() != null && !letter.getReplyVideoSubtitles().isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        Type subtitleListType = new TypeToken<List<SubtitleSegment>>(){}.getType();
                        subtitleSegments = gson.fromJson(letter.getReplyVideoSubtitles(), subtitleListType);
                        if (subtitleSegments == null) {
                            subtitleSegments = new ArrayList<>();
                        }
                    } catch (Exception e) {
                        Log.e("LetterAdapter", "Error parsing subtitles for video " + letter.getReplyVideoId() + ": " + e.getMessage());
                        subtitleSegments = new ArrayList<>();
                    }
                }
                
                // 创建Video对象用于播放
                Video replyVideo = new Video(
                    letter.getReplyVideoId(), 
                    letter.getReplyVideoTitle(), 
                    letter.getReplyVideoPlayUrl(), 
                    letter.getReplyVideoDuration() != null ? letter.getReplyVideoDuration().intValue() : 0,
                    String.valueOf(letter.getAnchorId()), 
                    letter.getReplyVideoCoverUrl(),
                    subtitleSegments
                );
                
                // 标记为已读（本地操作）
                if (!letter.isRead()) {
                    // 在当前内存中标记为已读
                    letter.setRead(true);
                    // The badge is hidden here directly because setting the flag does not notify
                    // the adapter, so the row is not rebound.
                    holder.txtUnreadLabel.setVisibility(View.GONE);
                }
                
                // 使用VideoPlayerActivity播放，并传递共享元素
                Log.d("LetterAdapter", "Starting with transition name: " + "video_cover_transition");
                // This name must equal the one set on the cover view during binding, or the
                // shared-element animation finds no matching view.
                VideoPlayerActivity.start(context, replyVideo, holder.imgReplyVideoCover, "video_cover_transition");
            });
        } else if (letter.getReplyTitle() != null && !letter.getReplyTitle().isEmpty()) {
            // 有回复标题但无回复视频的情况 - 显示标题和回复时间
            holder.layoutReplyVideo.setVisibility(View.GONE);
            // Reply-title state: the title is written into the phase text view, reusing the
            // no-reply block.
            holder.layoutNoReply.setVisibility(View.VISIBLE);
            holder.txtProgressPhase.setText(letter.getReplyTitle());
            holder.txtProgressPhase.setTextColor(context.getColor(R.color.text_primary_white));
            // Because this branch hides the bar and percentage, the pending branch must show them
            // again when the holder is reused.
            holder.progressBarReply.setVisibility(View.GONE);
            holder.txtProgressPercent.setVisibility(View.GONE);
            holder.shareBtn.setVisibility(View.GONE);
            
            // 格式化回复时间
            String replyTimeStr = formatTime(letter.getReplyTime());
            holder.txtReplyTime.setText(replyTimeStr);
            holder.txtReplyTime.setVisibility(View.VISIBLE);
        } else {
            // 无回复的情况 - 显示进度条
            holder.layoutReplyVideo.setVisibility(View.GONE);
            // Pending state; visibilities and text colour are restored here because the holder may
            // last have shown the reply-title state.
            holder.layoutNoReply.setVisibility(View.VISIBLE);
            
            // 确保进度条和百分比显示出来
            holder.progressBarReply.setVisibility(View.VISIBLE);
            holder.txtProgressPercent.setVisibility(View.VISIBLE);
            holder.txtProgressPhase.setTextColor(context.getColor(R.color.text_primary_white));
            
            // 计算进度（8分钟内）
            double progress;
            String phaseText;
            CheckReplyProgressManager checkReplyManager = CheckReplyProgressManager.getInstance();
            
            // Live progress is used only when the manager reports it is tracking this host id and
            // send time; every other pending letter gets a time-based estimate.
            if (checkReplyManager.isMatchingLetter(String.valueOf(letter.getAnchorId()), letter.getSentTime())) {
                // 使用实时进度
                progress = checkReplyManager.getProgress();
                phaseText = checkReplyManager.getPhaseText();
            } else {
                // 计算基于时间的进度
                long sentTime = letter.getSentTime();
                long currentTime = System.currentTimeMillis();
                long eightMinutesInMillis = 8 * 60 * 1000; // 8分钟转毫秒
                // Elapsed time over eight minutes, clamped to 0 and 0.99 so a pending letter never
                // shows 100%; sent 4 minutes ago gives 240000 / 480000 = 0.5, while a send time in
                // the future gives 0.
                progress = Math.min(Math.max((currentTime - sentTime) / (double)eightMinutesInMillis, 0), 0.99);
                phaseText = CheckReplyProgressManager.getProgressPhaseText(hostName, progress);
            }
            
            // The cast truncates, so 0.537 becomes 53 and 0.99 becomes 99.
            int progressPercent = (int)(progress * 100);
            
            holder.progressBarReply.setProgress(progressPercent);
            holder.txtProgressPercent.setText(progressPercent + "%");
            holder.txtProgressPhase.setText(phaseText);
            // A pending letter has nothing to share and no reply time, so both are hidden in case
            // this holder showed them before.
            holder.shareBtn.setVisibility(View.GONE);
            holder.txtReplyTime.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getItemCount() {
        return letters == null ? 0 : letters.size();
    }
    
    /**
     * 更新数据源
     */
    public void updateLetters(List<Letter> newLetters) {
        this.letters = newLetters;
        // Replaces the list by reference and rebinds every row, since no per-item change
        // information is computed.
        notifyDataSetChanged();
    }
    
    /**
     * 格式化日期时间（MM月dd日HH:mm）
     */
    private String formatDateTime(long timestamp) {
        // Zero or negative timestamps count as unknown and return a placeholder before any
        // formatting.
        if (timestamp <= 0) return "未知时间";
        
        try {
            Date date = new Date(timestamp);
            // A fresh formatter with a month-day-time pattern is built on each call, unlike
            // formatTime, which reuses the shared field.
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日HH:mm", Locale.getDefault());
            return sdf.format(date);
        } catch (Exception e) {
            return "时间格式错误";
        }
    }
    
    /**
     * 格式化时间（MM-dd HH:mm）
     */
    private String formatTime(long timestamp) {
        if (timestamp <= 0) return "未知时间";
        
        try {
            Date date = new Date(timestamp);
            // Any formatting exception yields a fixed error string instead of escaping from
            // binding.
            return timeFormat.format(date);
        } catch (Exception e) {
            return "时间格式错误";
        }
    }
    
    /**
     * Looks up every child view once per inflated row, so binding only reads these fields.
     */
    static class LetterViewHolder extends RecyclerView.ViewHolder {
        ImageView imgHostAvatar;
        TextView txtHostName;
        TextView txtSendContent;
        TextView txtSendTime;
        TextView txtReplyTime;
        
        RelativeLayout layoutReplyVideo;
        ImageView imgReplyVideoCover;
        TextView txtReplyVideoTitle;
        
        LinearLayout layoutNoReply;
        TextView txtProgressPhase;
        ProgressBar progressBarReply;
        TextView txtProgressPercent;
        
        TextView txtUnreadLabel;
        
        ImageButton shareBtn;
        
        public LetterViewHolder(View itemView) {
            super(itemView);
            
            imgHostAvatar = itemView.findViewById(R.id.img_host_avatar);
            txtHostName = itemView.findViewById(R.id.txt_host_name);
            txtSendContent = itemView.findViewById(R.id.txt_send_content);
            txtSendTime = itemView.findViewById(R.id.txt_send_time);
            txtReplyTime = itemView.findViewById(R.id.txt_reply_time);
            
            layoutReplyVideo = itemView.findViewById(R.id.layout_reply_video);
            imgReplyVideoCover = itemView.findViewById(R.id.img_reply_video_cover);
            txtReplyVideoTitle = itemView.findViewById(R.id.txt_reply_video_title);
            
            layoutNoReply = itemView.findViewById(R.id.layout_no_reply);
            txtProgressPhase = itemView.findViewById(R.id.txt_progress_phase);
            progressBarReply = itemView.findViewById(R.id.progress_bar_reply);
            txtProgressPercent = itemView.findViewById(R.id.txt_progress_percent);
            
            txtUnreadLabel = itemView.findViewById(R.id.txt_unread_label);
            shareBtn = itemView.findViewById(R.id.share_btn);
        }
    }
}
