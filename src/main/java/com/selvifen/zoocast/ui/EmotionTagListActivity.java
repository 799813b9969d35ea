/*
 * Lists every saved note from EmotionTagManager in a RecyclerView, or shows the empty state when
 * there are none. Each load draws a fresh random rotation and offset per note, and passes them to
 * the adapter as lists parallel to the tags. A tap opens EmotionTagDetailActivity with the
 * content, host id and position. If the tapped card's view is currently bound, it uses a
 * shared-element transition named "tag_card_<position>"; otherwise it starts normally.
 */
package com.selvifen.zoocast.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.adapter.EmotionTagListAdapter;
import com.selvifen.zoocast.manager.EmotionTagManager;
import com.selvifen.zoocast.model.EmotionTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EmotionTagListActivity extends BaseActivity {

    private RecyclerView rvEmotionTags;
    private LinearLayout emptyState;
    private EmotionTagListAdapter adapter;
    private EmotionTagManager tagManager;

    // 每个便签的随机旋转角度和偏移量
    private List<Float> cardRotations = new ArrayList<>();
    private List<Float> cardOffsets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion_tag_list);

        initViews();
        loadEmotionTags();
    }

    private void initViews() {
        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // RecyclerView
        rvEmotionTags = findViewById(R.id.rv_emotion_tags);
        rvEmotionTags.setLayoutManager(new LinearLayoutManager(this));
        
        // 空状态
        emptyState = findViewById(R.id.empty_state);
        
        // EmotionTagManager
        tagManager = EmotionTagManager.getInstance(this);
    }

    private void loadEmotionTags() {
        // 获取所有情绪便签
        List<EmotionTag> tags = tagManager.getAllTags();
        
        // A null or empty list hides the RecyclerView and shows only the empty state.
        if (tags == null || tags.isEmpty()) {
            // 显示空状态
            rvEmotionTags.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            // 显示便签列表
            rvEmotionTags.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
            
            // 生成随机旋转角度和偏移量
            generateRandomTransformations(tags.size());
            
            // 设置适配器
            adapter = new EmotionTagListAdapter(this, tags, cardRotations, cardOffsets,
                (tag, position) -> {
                    // 点击便签，跳转到详情页
                    Log.d("EmotionTagList", "点击便签: " + tag.getContent() + ", position: " + position);
                    openTagDetail(tag, position);
                });
            rvEmotionTags.setAdapter(adapter);
        }
    }

    private void generateRandomTransformations(int count) {
        cardRotations.clear();
        cardOffsets.clear();
        Random random = new Random();
        
        for (int i = 0; i < count; i++) {
            // 随机旋转角度：-15 到 15
            float rotation = (random.nextFloat() * 30) - 15;
            cardRotations.add(rotation);
            
            // 随机偏移：-60 到 60
            float offset = (random.nextFloat() * 120) - 60;
            cardOffsets.add(offset);
        }
    }

    private void openTagDetail(EmotionTag tag, int position) {
        // 跳转到情绪便签详情页，带共享元素
        Intent intent = new Intent(this, EmotionTagDetailActivity.class);
        intent.putExtra("tag_content", tag.getContent());
        intent.putExtra("tag_host_id", tag.getTargetHostId());
        intent.putExtra("tag_position", position);
        
        Log.d("EmotionTagList", "打开详情页，position: " + position);
        
        // 找到对应的 ViewHolder
        RecyclerView.ViewHolder holder = rvEmotionTags.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            Log.d("EmotionTagList", "找到 ViewHolder");
            
            // 从 itemView 中找到共享元素
            View sharedView = holder.itemView.findViewById(R.id.tag_card_view);
            if (sharedView != null) {
                Log.d("EmotionTagList", "找到共享元素，启动动画");
                
                // 设置共享元素 TransitionName
                String transitionName = "tag_card_" + position;
                sharedView.setTransitionName(transitionName);
                
                // 启动带共享元素的 Activity
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    sharedView,
                    transitionName
                );
                
                startActivity(intent, options.toBundle());
                return;
            } else {
                Log.e("EmotionTagList", "未找到 tag_card_view");
            }
        } else {
            Log.e("EmotionTagList", "ViewHolder 为 null，卡片可能不在可见区域");
        }
        
        // 降级方案：普通跳转
        Log.w("EmotionTagList", "使用降级方案，无共享元素动画");
        // Plain start without a shared element; the detail screen still receives the position in
        // the intent.
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // 禁用默认退出动画
        overridePendingTransition(0, 0);
    }
}
