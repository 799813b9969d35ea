/*
 * Binds a list of notes to card rows, giving each card the note text plus the tilt and horizontal
 * shift stored at the same index in two parallel lists, and reports taps back through a listener.
 * RecyclerView calls onCreateViewHolder to inflate a row and then onBindViewHolder for each
 * position it shows. getItemCount bounds those positions by the note list alone.
 */
package com.selvifen.zoocast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.EmotionTag;
import com.selvifen.zoocast.ui.EmotionTagCardView;

import java.util.List;

/**
 * Shows saved notes as cards, each tilted and shifted by the value at its position in the
 * rotation and offset lists. The lists are the caller's own objects, kept by reference.
 */
public class EmotionTagListAdapter extends RecyclerView.Adapter<EmotionTagListAdapter.ViewHolder> {

    private final Context context;
    private final List<EmotionTag> tags;
    private final List<Float> rotations;
    private final List<Float> offsets;
    /**
     * May be null, in which case taps are ignored.
     */
    private final OnTagClickListener listener;

    public interface OnTagClickListener {
        void onTagClick(EmotionTag tag, int position);
    }

    /**
     * rotations and offsets must hold at least as many entries as tags, since binding reads all
     * three lists at the same position; a shorter list throws IndexOutOfBoundsException when that
     * row is bound.
     */
    public EmotionTagListAdapter(Context context, List<EmotionTag> tags, List<Float> rotations,
                                 List<Float> offsets, OnTagClickListener listener) {
        this.context = context;
        this.tags = tags;
        this.rotations = rotations;
        this.offsets = offsets;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_emotion_tag, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EmotionTag tag = tags.get(position);
        holder.tagCardView.setContent(tag.getContent());

        // 随机倾斜和偏移（像素）
        holder.tagCardView.setRotation(rotations.get(position));
        // Set on every bind, not once per holder, because a recycled card keeps the tilt and shift
        // of the row it showed before.
        holder.tagCardView.setTranslationX(offsets.get(position));

        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time rather than the bound one, since rows can move
            // without being rebound. NO_POSITION means the row is being removed or the data is
            // waiting for a layout, so the tap is dropped.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && listener != null) {
                listener.onTagClick(tags.get(adapterPosition), adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        EmotionTagCardView tagCardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tagCardView = itemView.findViewById(R.id.tag_card_view);
        }
    }
}
