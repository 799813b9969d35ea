/*
 * Shows one saved note full-screen and lets the user share it as an image. onCreate reads
 * tag_content, tag_host_id and tag_position from the intent, and finishes straight away when there
 * is no content. A position of 0 or more sets the card's transition name to "tag_card_<position>",
 * which the list screen also uses for its shared-element animation. The card and share button are
 * sized to 70% of the screen width, and the host picture is loaded from assets by mapping the id
 * to a name. Sharing renders an image with EmotionTagShareGenerator, writes it as a PNG to the
 * cache, and offers it through a FileProvider URI in the system chooser. Tapping the background
 * closes the screen.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.EmotionTag;
import com.selvifen.zoocast.utils.EmotionTagShareGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EmotionTagDetailActivity extends BaseActivity {

    private EmotionTagCardView tagCardView;
    private EmotionTag currentTag;
    /**
     * Holds the most recently generated share image; each share replaces it, and onDestroy
     * recycles the current one.
     */
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion_tag_detail);

        String content = getIntent().getStringExtra("tag_content");
        String hostId = getIntent().getStringExtra("tag_host_id");
        // −1 when the extra is absent, which skips the transition name below.
        int position = getIntent().getIntExtra("tag_position", -1);

        if (content == null) {
            finish();
            return;
        }

        // Built with hostId as given, which may be null; loadTagContent and shareTag check it
        // before use.
        currentTag = new EmotionTag(content, hostId);

        // 设置共享元素 TransitionName
        if (position >= 0) {
            View sharedView = findViewById(R.id.tag_card_view);
            if (sharedView != null) {
                sharedView.setTransitionName("tag_card_" + position);
            }
        }

        // initViews must run first, since it sets tagCardView, which loadTagContent needs.
        initViews();
        loadTagContent();
        setupBackgroundClick();
    }

    private void initViews() {
        // 先设置卡片宽度 - 占屏幕宽度 70%
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // For example, a 1080 px wide screen gives a 756 px card.
        int cardWidth = (int) (screenWidth * 0.70f);

        // 设置卡片容器尺寸
        View cardContainer = findViewById(R.id.card_container);
        if (cardContainer != null) {
            ViewGroup.LayoutParams params = cardContainer.getLayoutParams();
            params.width = cardWidth;
            cardContainer.setLayoutParams(params);
        }

        // 设置分享按钮宽度与卡片同宽
        Button btnShare = findViewById(R.id.btn_share);
        if (btnShare != null) {
            ViewGroup.LayoutParams params = btnShare.getLayoutParams();
            params.width = cardWidth;
            btnShare.setLayoutParams(params);
            btnShare.setOnClickListener(v -> shareTag());
        }

        tagCardView = findViewById(R.id.tag_card_view);
    }

    private void setupBackgroundClick() {
        // 点击空白背景关闭页面
        View rootLayout = findViewById(R.id.root_layout);
        if (rootLayout != null) {
            rootLayout.setOnClickListener(v -> finish());
        }
        
        // 卡片容器本身不响应点击（防止点击卡片区域关闭）
        View cardContainer = findViewById(R.id.card_container);
        if (cardContainer != null) {
            // An empty listener makes the container clickable and consumes its taps, so they do
            // not reach the root's finish.
            cardContainer.setOnClickListener(v -> {
                // 空实现，消费点击事件防止传播
            });
        }
        
        // 分享按钮也不关闭页面
        Button btnShare = findViewById(R.id.btn_share);
        if (btnShare != null) {
            // Sets the same share action that initViews set earlier.
            btnShare.setOnClickListener(v -> shareTag());
        }
    }

    private void loadTagContent() {
        if (tagCardView != null && currentTag != null) {
            tagCardView.setContent(currentTag.getContent());
            
            // 加载主播图片
            String hostId = currentTag.getTargetHostId();
            // The picture is optional; if the id is empty or no asset opens, the card shows text
            // only.
            if (hostId != null && !hostId.isEmpty()) {
                Bitmap hostBitmap = loadHostImage(hostId);
                if (hostBitmap != null) {
                    tagCardView.setHostImage(hostBitmap);
                }
            }
        }
    }

    private void shareTag() {
        // 生成分享图片
        String content = currentTag.getContent();
        String hostId = currentTag.getTargetHostId();
        // Reads the picture from assets again for each share.
        Bitmap hostBitmap = hostId != null && !hostId.isEmpty() ? loadHostImage(hostId) : null;
        
        // 使用 EmotionTagShareGenerator 生成分享图
        shareBitmap = EmotionTagShareGenerator.generateShareImage(this, content, hostBitmap);
        
        // 保存到临时文件
        File shareFile = saveBitmapToTempFile(shareBitmap);
        
        if (shareFile != null) {
            // 调用分享 Intent
            shareImage(shareFile);
        } else {
            Toast.makeText(this, "生成分享图片失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private File saveBitmapToTempFile(Bitmap bitmap) {
        try {
            // 创建临时文件
            File cacheDir = getCacheDir();
            // createTempFile gives each share a unique name in the app cache directory.
            File shareFile = File.createTempFile("emotion_tag_", ".png", cacheDir);
            
            // 写入 PNG
            FileOutputStream fos = new FileOutputStream(shareFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            
            return shareFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void shareImage(File imageFile) {
        try {
            // 获取文件 URI
            Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                imageFile
            );
            
            // 创建分享 Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Lets the app chosen in the chooser read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 启动系统分享菜单
            startActivity(Intent.createChooser(shareIntent, "分享情绪便签"));
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap loadHostImage(String hostId) {
        try {
            // For example, "2" maps to "luna", then "host_luna.png" is tried before "luna.png".
            // The first file that opens is returned even if decodeStream gives null, and a null
            // hostId makes the switch throw into the outer catch.
            String hostName = getHostName(hostId).toLowerCase();
            String[] possibleNames = {
                "host_" + hostName + ".png",
                hostName + ".png"
            };
            
            AssetManager assetManager = getAssets();
            for (String fileName : possibleNames) {
                try {
                    InputStream inputStream = assetManager.open(fileName);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return bitmap;
                } catch (IOException e) {
                    // 继续尝试下一个文件名
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private String getHostName(String hostId) {
        // Any id not listed here, including "5", falls back to "Rex".
        switch (hostId) {
            case "1": return "Lumi";
            case "2": return "Luna";
            case "3": return "Kiki";
            case "4": return "Nox";
            case "6": return "Momo";
            case "7": return "Pio";
            case "8": return "Miri";
            default: return "Rex";
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 禁用默认退出动画
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收 shareBitmap 内存
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
        }
    }
}
