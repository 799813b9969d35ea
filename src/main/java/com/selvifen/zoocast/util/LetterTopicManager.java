/*
 * Holds a fixed library of letter topics, each pairing a title with ten prewritten template
 * sentences, and builds it once when the shared instance is first requested. Callers get that
 * instance through getInstance, read the topics through getTopics, and use isPresetContent to test
 * whether a text exactly matches any template. The list is filled in the constructor and this
 * class never changes it afterward.
 */
package com.selvifen.zoocast.util;

import com.selvifen.zoocast.model.LetterTopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LetterTopicManager {
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static LetterTopicManager instance;
    /**
     * Filled only by initTopics, so it is never null once the constructor returns.
     */
    private List<LetterTopic> topics;

    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private LetterTopicManager() {
        initTopics();
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each see null and build
     * separate managers.
     */
    public static synchronized LetterTopicManager getInstance() {
        if (instance == null) {
            instance = new LetterTopicManager();
        }
        return instance;
    }

    /**
     * Adds seven topics in a fixed order, which is the order getTopics exposes to callers.
     */
    private void initTopics() {
        topics = new ArrayList<>();

        topics.add(new LetterTopic("压力好大", Arrays.asList(
                "最近我压力很大，脑子停不下来。",
                "我明明很累，但还是不敢停下来休息。",
                "我最近很焦虑，总担心会搞砸。",
                "我有点烦躁，小事也会让我爆炸。",
                "我说不清为什么难过，但就是想哭。",
                "我最近睡不好，醒来还是很疲惫。",
                "我感觉自己被掏空了，却还要装没事。",
                "我一直在硬扛，但其实快到极限了。",
                "我对很多事提不起劲，像失去电量。",
                "我想把心里的委屈讲出来，但不知道从哪开始。"
        )));

        topics.add(new LetterTopic("关系卡住", Arrays.asList( 
                "最近我和家人的关系有点失衡，我不知道怎么开口。",
                "我在这段关系里总是先退让，可我也会累。",
                "我很在意对方，但总感觉自己不被重视。",
                "我和朋友好像渐行渐远，我有点不甘心。",
                "我害怕冲突，所以很多话一直憋着。",
                "我想被理解，但我一说就变成争吵。",
                "我不知道怎么设边界，拒绝别人会内疚。",
                "我总在关系里当'懂事的人'，但我也想被照顾。",
                "我在别人心里的位置到底重不重要？",
                "我想把这段关系变好，但不知道从哪一步开始。"
        )));

        topics.add(new LetterTopic("我是谁", Arrays.asList( 
                "我最近很迷茫，不知道自己想要的生活是什么。",
                "我总在迎合别人，忘了自己的感受。",
                "我常常否定自己，觉得自己不够好。",
                "我明明很努力，但还是不认可自己。",
                "我想变得自信一点，可一遇到挑战就退缩。",
                "我好像一直活在'应该'，却找不到'想要'。",
                "我想重新认识自己：我擅长什么、害怕什么？",
                "我不知道是不是我太苛刻了，才总不快乐。",
                "我心里有两个声音在打架，一个想改变，一个想躺平。",
                "如果不考虑别人，我最想做的事是什么？"
        )));

        topics.add(new LetterTopic("做选择", Arrays.asList( 
                "我站在一个选择路口，怎么选都怕后悔。",
                "我想改变现状，但我怕不确定性。",
                "我不知道该坚持还是放弃，你能帮我理一理吗？",
                "我在稳定和热爱之间摇摆，不知道该听谁的。",
                "我担心现在的努力最后没有结果。",
                "我有个想做的决定，但我迟迟不敢迈出去。",
                "我害怕我只是逃避，所以不敢换方向。",
                "我对未来没有安全感，总觉得计划赶不上变化。",
                "我想把未来半年过得更清楚一点。",
                "如果我勇敢一点，可能会发生什么？"
        )));

        topics.add(new LetterTopic("想变更好", Arrays.asList( 
                "我总是拖延，明明知道该做却一直躲。",
                "我想养成好习惯，但总是三分钟热度。",
                "我不缺目标，缺的是持续行动的动力。",
                "我经常半途而废，开始怀疑自己。",
                "我想提升能力，但不知道从哪里开始学。",
                "我做事很容易分心，一天过去却没完成什么。",
                "我想更有掌控感，但生活总是被打乱。",
                "我想改变玻璃心，不想总被别人影响。",
                "我想自律，但又怕把自己逼太紧。",
                "我想建立适合我的节奏，而不是盲目努力。"
        )));

        topics.add(new LetterTopic("说不出口", Arrays.asList( 
                "我心里有很多话，但不知道怎么说才不伤人。",
                "我想表达需求，可我总觉得提要求很自私。",
                "我想学会坚定地说'不'，而不是事后后悔。",
                "我一紧张就说不清楚，最后只能沉默。",
                "我明明很在意，却总说'没关系'。",
                "我想把委屈讲明白，而不是用冷战代替。",
                "我希望被看见，但又怕别人觉得我矫情。",
                "我想更直接一点，但我害怕关系会变差。",
                "我想让别人理解我，可我不知道怎么组织语言。",
                "我想练习温柔但有力量的表达方式。"
        )));

        topics.add(new LetterTopic("想被安慰", Arrays.asList( 
                "我最近有点不爱自己，总觉得自己不值得被认真对待。",
                "我总在自责，脑子一直在回放做错的事。",
                "我想被安慰，但我也不知道怎么安慰自己。",
                "我感觉麻木了，生活像在自动播放。",
                "我很累，却不允许自己休息。",
                "我想重新建立安全感，不想总靠别人证明我。",
                "我想对自己温柔一点，但不知道从哪一句开始。",
                "有些旧伤口一直在疼，我想把它说出来。",
                "我想给自己一点力量，哪怕只是今天撑过去。",
                "我想慢慢变好，不用一下子变得很厉害也没关系。"
        )));
    }

    /**
     * Returns the manager's own list rather than a copy, so any change a caller makes to it also
     * changes what isPresetContent checks.
     */
    public List<LetterTopic> getTopics() {
        return topics;
    }

    /**
     * 检查内容是否来自预设库
     * @param content 内容
     * @return 如果在预设库中返回 true
     */
    public boolean isPresetContent(String content) {
        // Null or empty text can never be a template, so the method answers false without
        // scanning.
        if (content == null || content.isEmpty()) {
            return false;
        }
        for (LetterTopic topic : topics) {
            // Matching uses whole-string equality, so a template with one extra trailing space or
            // a missing final punctuation mark does not count as preset.
            if (topic.getTemplates().contains(content)) {
                return true;
            }
        }
        // Reached only after every topic's templates have been checked without a match.
        return false;
    }
}
