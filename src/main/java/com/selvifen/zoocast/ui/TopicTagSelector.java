/*
 * Builds a scrolling row of tappable topic tags from the topics held by LetterTopicManager, and
 * tracks which tag is selected by its title string. Each tag is a horizontal layout holding a
 * label and a hidden refresh icon, with the title stored as the view tag. updateAllTagStyles walks
 * the row and restyles each tag against selectedTopicTitle. A tap records the title, spins the
 * icon if that title was already selected, restyles the row and then notifies the listener, while
 * setSelectedTopic changes the selection without notifying anyone.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.LetterTopic;
import com.selvifen.zoocast.util.LetterTopicManager;

import java.util.List;

/**
 * Horizontally scrolling topic selector with tag-style buttons.
 * Features:
 * - Selection state with visual indicator
 * - Press animations
 * - Refresh icon on the selected tag
 */
public class TopicTagSelector extends HorizontalScrollView {

    public interface OnTopicSelectedListener {
        void onTopicSelected(LetterTopic topic);
    }

    private LinearLayout container;
    private List<LetterTopic> topics;
    private OnTopicSelectedListener listener;
    /**
     * Null means nothing is selected, so every tag is styled as unselected until a tap or
     * setSelectedTopic sets a title.
     */
    private String selectedTopicTitle = null;
    private View lastSelectedView = null;

    public TopicTagSelector(Context context) {
        super(context);
        init();
    }

    public TopicTagSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicTagSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, and the tag views are built only here, so the row shows the
     * topics as they were at construction.
     */
    private void init() {
        setHorizontalScrollBarEnabled(false);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        // WRAP_CONTENT width lets the row grow wider than the scroll view, which is what makes it
        // scroll horizontally.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        addView(container);

        // Load topics
        topics = LetterTopicManager.getInstance().getTopics();
        createTagButtons();
    }

    private void createTagButtons() {
        // Clears earlier tags so that rebuilding the row does not duplicate them.
        container.removeAllViews();

        for (LetterTopic topic : topics) {
            View tagButton = createTagButton(topic);
            container.addView(tagButton);
        }
    }

    private View createTagButton(LetterTopic topic) {
        // Tag container
        LinearLayout tagContainer = new LinearLayout(getContext());
        tagContainer.setOrientation(LinearLayout.HORIZONTAL);
        tagContainer.setGravity(Gravity.CENTER_VERTICAL);
        // The title stored as the view tag is the key updateAllTagStyles compares, and its cast to
        // String relies on it; two topics with the same title would both show as selected.
        tagContainer.setTag(topic.getTitle());
        tagContainer.setClickable(true);
        tagContainer.setFocusable(true);

        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 10dp right margin spaces the tags apart.
        tagParams.setMargins(0, 0, dpToPx(10), 0);
        tagContainer.setLayoutParams(tagParams);

        // Text
        TextView text = new TextView(getContext());
        text.setText(topic.getTitle());
        text.setTextSize(14);
        text.setGravity(Gravity.CENTER);

        // Subtle refresh icon (only visible when selected)
        ImageView refreshIcon = new ImageView(getContext());
        refreshIcon.setImageResource(R.drawable.ic_refresh);
        int iconSize = dpToPx(16);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMargins(dpToPx(4), 0, 0, 0);
        refreshIcon.setLayoutParams(iconParams);
        refreshIcon.setVisibility(GONE); // Hidden by default
        // The string tag lets updateTagStyle find the icon by tag instead of by position.
        refreshIcon.setTag("refresh_icon");

        // The text must be added first, because updateTagStyle reads child 0 as the TextView.
        tagContainer.addView(text);
        tagContainer.addView(refreshIcon);

        // Padding
        tagContainer.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        // Apply default style
        updateTagStyle(tagContainer, false, topic.getTitle());

        // Touch animation
        tagContainer.setOnTouchListener((v, event) -> {
            // Returning false leaves the event unconsumed, so the click listener still fires on
            // release; fillAfter keeps the tag at 0.98 scale while it is held down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateScale(v, 1.0f, 0.98f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateScale(v, 0.98f, 1.0f);
                    break;
            }
            return false;
        });

        // Click listener
        tagContainer.setOnClickListener(v -> {
            // This is checked before selectedTopicTitle is overwritten, so a second tap on the
            // selected tag counts as a refresh, and the listener is still called.
            boolean isSameTopic = topic.getTitle().equals(selectedTopicTitle);

            selectedTopicTitle = topic.getTitle();

            // Play refresh animation if clicking the same topic (refresh action)
            if (isSameTopic) {
                playRefreshAnimation(refreshIcon);
            }

            // Update all tags
            updateAllTagStyles();

            // Runs on every tap, including repeat taps, after the styles are updated.
            if (listener != null) {
                listener.onTopicSelected(topic);
            }
        });

        return tagContainer;
    }

    private void animateScale(View view, float fromScale, float toScale) {
        ScaleAnimation scale = new ScaleAnimation(
                fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        // 120 ms, scaled about the view's centre.
        scale.setDuration(120);
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }

    /**
     * Play refresh rotation animation
     */
    private void playRefreshAnimation(ImageView refreshIcon) {
        if (refreshIcon == null) return;

        // Clear any previous animation
        refreshIcon.clearAnimation();

        // Create 360-degree rotation animation
        android.view.animation.RotateAnimation rotate = new android.view.animation.RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(500); // 500ms rotation
        rotate.setFillAfter(false); // Return to original state

        // Because clearAnimation runs first, a tap during a spin restarts the rotation from 0
        // degrees.
        refreshIcon.startAnimation(rotate);
    }

    /**
     * Update all tag styles based on selection state
     */
    private void updateAllTagStyles() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Skips any child that is not a tag container.
            if (child instanceof LinearLayout) {
                LinearLayout tagContainer = (LinearLayout) child;
                String title = (String) tagContainer.getTag();
                // With a null selection, equals returns false for every tag, so all of them end up
                // unselected.
                boolean isSelected = title.equals(selectedTopicTitle);
                // Both style branches set the same background resource, so any difference in
                // background between states comes from this selected flag.
                tagContainer.setSelected(isSelected);
                updateTagStyle(tagContainer, isSelected, title);
            }
        }
    }

    /**
     * Update tag style based on selection state
     */
    private void updateTagStyle(LinearLayout tagContainer, boolean isSelected, String title) {
        TextView text = (TextView) tagContainer.getChildAt(0);
        ImageView refreshIcon = tagContainer.findViewWithTag("refresh_icon");

        if (isSelected) {
            // Selected state: white text
            tagContainer.setBackgroundResource(R.drawable.tag_background_selector);
            text.setTextColor(0xFFFFFFFF);

            if (refreshIcon != null) {
                refreshIcon.setVisibility(VISIBLE);
                // The icon is tinted white to match the selected text.
                refreshIcon.setColorFilter(0xFFFFFFFF); // White icon
            }
        } else {
            // Unselected state: deep purple text
            tagContainer.setBackgroundResource(R.drawable.tag_background_selector);
            text.setTextColor(Color.parseColor("#6B5B8A"));

            if (refreshIcon != null) {
                // GONE rather than INVISIBLE, so the hidden icon takes no space and unselected
                // tags are narrower.
                refreshIcon.setVisibility(GONE);
            }
        }
    }

    public void setOnTopicSelectedListener(OnTopicSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Calls no listener and plays no animation; null, or a title that matches no tag, leaves every
     * tag unselected.
     */
    public void setSelectedTopic(String topicTitle) {
        this.selectedTopicTitle = topicTitle;
        updateAllTagStyles();
    }

    public String getSelectedTopicTitle() {
        return selectedTopicTitle;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 10dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * density + 0.5f);
    }
}
