/*
 * Picks a random mood phrase together with its host id, and keeps the notes the user accepts as
 * one JSON list in private SharedPreferences, newest first. Every read parses the whole stored
 * list and every save rewrites it. saveTag and getAllTags lock on the one shared instance, so a
 * save's read, change and write are not interleaved with another save.
 */
package com.selvifen.zoocast.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvifen.zoocast.model.EmotionTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 情绪便签管理器
 * 随机抽取情绪文案，并把收下的便签保存在 SharedPreferences 中（最新的在前）
 */
public class EmotionTagManager {
    private static final String PREFS_NAME = "emotion_tags";
    private static final String KEY_TAGS = "tags";

    private static volatile EmotionTagManager instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    /**
     * Must not be empty: nextInt(0) throws IllegalArgumentException in getRandomEmotionPhrase.
     */
    private final List<String> phrases = EmotionTagHostMapping.getAllTags();

    private EmotionTagManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static EmotionTagManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EmotionTagManager.class) {
                if (instance == null) {
                    instance = new EmotionTagManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 随机抽取一条情绪文案
     * @return [0] 文案，[1] 对应的主播ID
     */
    public String[] getRandomEmotionPhrase() {
        String phrase = phrases.get(random.nextInt(phrases.size()));
        return new String[]{phrase, EmotionTagHostMapping.getHostIdForTag(phrase)};
    }

    /**
     * 保存便签：同一ID的便签被替换，新便签放在最前
     */
    public synchronized void saveTag(EmotionTag tag) {
        // getAllTags returns a freshly parsed list, so changing it here does not touch stored
        // state until the write below.
        List<EmotionTag> tags = getAllTags();
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getId().equals(tag.getId())) {
                tags.remove(i);
                break;
            }
        }
        tags.add(0, tag);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getAllTags already sees the new list.
        prefs.edit().putString(KEY_TAGS, gson.toJson(tags)).apply();
    }

    /**
     * 获取全部便签（最新的在前），没有时返回空列表
     */
    public synchronized List<EmotionTag> getAllTags() {
        String json = prefs.getString(KEY_TAGS, null);
        List<EmotionTag> tags = json != null
                ? gson.fromJson(json, new TypeToken<List<EmotionTag>>() {}.getType())
                : null;
        // A missing key, or stored JSON that Gson parses to null, yields an empty list instead of
        // null.
        return tags != null ? tags : new ArrayList<>();
    }
}
