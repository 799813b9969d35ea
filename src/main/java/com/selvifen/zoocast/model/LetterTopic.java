/*
 * Pairs a topic title with its template texts and picks one of the templates at random.
 */
package com.selvifen.zoocast.model;

import java.util.List;
import java.util.Random;

/**
 * 信件话题：标题和一组模板文案
 */
public class LetterTopic {
    /**
     * Static, so all topics draw from one generator.
     */
    private static final Random random = new Random();

    private final String title;             // 话题标题
    private final List<String> templates;   // 模板文案

    public LetterTopic(String title, List<String> templates) {
        this.title = title;
        // Kept by reference, so later changes to the caller's list show up in getRandomTemplate.
        this.templates = templates;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTemplates() {
        return templates;
    }

    /**
     * 随机取一条模板，没有模板时返回null
     */
    public String getRandomTemplate() {
        if (templates == null || templates.isEmpty()) {
            return null;
        }
        return templates.get(random.nextInt(templates.size()));
    }
}
