/*
 * Holds a fixed lookup table from motivational tag sentences, each ending in an emoji, to host ID
 * strings "2" through "8". The static initializer fills it once, and nothing writes to it
 * afterwards. getHostIdForTag resolves a tag in three steps: an exact key lookup, then a
 * comparison with emoji and variation selectors removed from both sides, then the constant "6".
 * getAllTags exposes the same keys, so any text it returns maps back through the exact lookup to
 * its own ID. No instance state exists; everything is static.
 */
package com.selvifen.zoocast.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 情绪标签到嘉宾ID的映射工具
 * 用于根据标签内容获取对应的主持人ID
 */
public class EmotionTagHostMapping {
    
    // 标签文本到主持人ID的映射表
    private static final Map<String, String> tagHostMapping = new HashMap<>();
    
    static {
        // ID 2
        tagHostMapping.put("尊重所有声音，但只顺从自己🎵", "2");
        // Keys are whole sentences including their trailing emoji. A repeated key would silently
        // replace the earlier put, so a new sentence must differ from every existing one to keep
        // its own ID.
        tagHostMapping.put("人生不一定要往高处走，也可以往四处走走🚶", "2");
        tagHostMapping.put("内敛锋芒 不喧哗 自有声🎋", "2");
        tagHostMapping.put("趁我还鲜活 不允许任何人熄灭我🔥", "2");
        tagHostMapping.put("终觉天大地宽 何须丝连藕断🍃", "2");
        tagHostMapping.put("痛苦追不上向前的人 我做的很好🏆", "2");
        tagHostMapping.put("没有所谓的幸运只有绝对的努力💎", "2");
        tagHostMapping.put("去做具体的事 然后稳稳托举自己🤲", "2");
        tagHostMapping.put("我只能靠自己 但幸运的是 我总能靠自己💪", "2");
        tagHostMapping.put("应该提前准备 而不是提前焦虑📝", "2");
        tagHostMapping.put("勇敢结束的人会被奖励新的开始🌅", "2");
        tagHostMapping.put("做自己而不是解释自己🎭", "2");
        tagHostMapping.put("不假装幸福，不假装不幸，诚实对待自己🪞", "2");
        tagHostMapping.put("当我聚焦自己，奇迹就会发生✨", "2");
        tagHostMapping.put("在不确定未来会不会好，会不会幸福的时候，永远给自己肯定的答案。✅", "2");
        tagHostMapping.put("结局无非两种：好事，好故事📚", "2");
        tagHostMapping.put("明天世界不会变好，但睡过一觉我可以重新想点办法🌙", "2");
        tagHostMapping.put("为时已晚，都是恰逢其时⏰", "2");
        tagHostMapping.put("内心丰盈者 独行也如众🦢", "2");
        tagHostMapping.put("不去扮演别人眼里那个完美的自己🎭", "2");
        
        // ID 3
        tagHostMapping.put("小鱼小鱼快快游，四面八方是自由🐟", "3");
        tagHostMapping.put("不要困在潮湿的雨季里 请抬头享受阳光🌤", "3");
        tagHostMapping.put("日日是好日 事事是好事📅", "3");
        tagHostMapping.put("实在不行，步行也行🚶", "3");
        tagHostMapping.put("画自己喜欢的画 别停笔小艺术家🎨", "3");
        tagHostMapping.put("当知足凌驾于欲望之上，幸福将贯彻一生💖", "3");
        tagHostMapping.put("平凡的人也能做五彩斑斓的梦🎭", "3");
        tagHostMapping.put("我觉得还能走的更远更幸福🌈", "3");
        tagHostMapping.put("珍惜你的低谷期，这是上天有礼物要送你📦", "3");
        tagHostMapping.put("不计划太多反而能勇敢冒险🗺", "3");
        tagHostMapping.put("大树会拥抱每一个抬头的人🌳", "3");
        tagHostMapping.put("困在雨天的人也会遇到喜欢的伞☂", "3");
        tagHostMapping.put("洗澡时大声唱走调的歌🎤", "3");
        tagHostMapping.put("晒晒太阳吹吹风，一切都会过去的🌬", "3");
        tagHostMapping.put("不是每天都开心 但每天有每天的开心📅", "3");
        tagHostMapping.put("早睡可以解決 90% 的多愁善感😴", "3");
        tagHostMapping.put("不要担心两天后和八公里以外的事情🌍", "3");
        tagHostMapping.put("三分钟热度就会有三分钟收获🔥", "3");
        tagHostMapping.put("容貌焦虑说明你审美高，自恋说明你长得好看💄", "3");
        tagHostMapping.put("春天总会为我留下含苞的繁花，因为我是下一场盛夏。🌺", "3");
        tagHostMapping.put("好运将至，未来可期🎯", "3");
        
        // ID 4、5、6、8
        tagHostMapping.put("让人不安的不是事物本身，而是我们对事物的幻想☁️", "4");
        // The group headers are only labels, because each entry's ID is its second argument. This
        // block mixes "4", "5", "6" and "8" in sequence.
        tagHostMapping.put("凡我所失 皆非我所有💫", "4");
        tagHostMapping.put("正因为我有能力跨越，这个考验才会降临🏔", "4");
        tagHostMapping.put("如果人生真的有什么比较的话，那就是比谁先找到自己🔍", "4");
        tagHostMapping.put("事情发生的苦楚和甜蜜来源于你对它的回应方式🎭", "4");
        tagHostMapping.put("请停止通过他人的反应来确认自己的价值👑", "4");
        tagHostMapping.put("直面一件可怕的事情，要比没完没了的想像它，等待它更轻松些💡", "4");
        tagHostMapping.put("世界辽阔，怎么走都不算错🌍", "4");
        tagHostMapping.put("人生的意义是为了好事流泪😢", "4");
        tagHostMapping.put("生命给了什么 我就享受什么🎁", "4");
        tagHostMapping.put("眼前的惊涛骇浪，不过是生命漫长尺度里的一片涟漪🌊", "5");
        tagHostMapping.put("做该做的事，并接受它事与愿违🌸", "5");
        tagHostMapping.put("向外求求而不得，向内求生生不息🔄", "5");
        tagHostMapping.put("人生缓缓 自有答案📖", "5");
        tagHostMapping.put("目标放中间，杂事放两边🎯", "5");
        tagHostMapping.put("永远不要去美化没有选择的那条路🛤", "5");
        tagHostMapping.put("人不能一直做正确的选择，偶尔也要做一些喜欢的选择🎲", "5");
        tagHostMapping.put("无法控制的事，就顺其自然🍃", "5");
        tagHostMapping.put("未来的慷慨是把一切献给现在🎁", "5");
        // This key and the one above differ only in their opening words and both give ID "5", so
        // either wording resolves on the exact lookup without reaching the emoji-stripped scan.
        tagHostMapping.put("对未来真正的慷慨是把一切献给现在🎁", "5");
        tagHostMapping.put("在人生的一万种可能里，勇敢的走下去🌙", "6");
        tagHostMapping.put("眼泪和坚持一样伟大💪", "6");
        tagHostMapping.put("你在被安稳的爱着，在你毫无觉察的时刻🤗", "6");
        tagHostMapping.put("允许自己失去，允许自己勇敢🦋", "6");
        tagHostMapping.put("这是糟糕的一天，不是糟糕的一生，明天再试一次☀️", "6");
        tagHostMapping.put("我相信 我还能走的更远 更坚强 更幸福🌟", "6");
        tagHostMapping.put("没有一个冬天不可逾越，没有一个春天不会来临🌷", "6");
        tagHostMapping.put("相信缓慢 平和 细水流长的力量💧", "6");
        tagHostMapping.put("可以脆弱 也可以是不完美的🌻", "6");
        tagHostMapping.put("请给幸福和好运一点时间🍀", "6");
        tagHostMapping.put("用微小的事情去感受幸福 用更大的世界去稀释痛苦🌈", "6");
        tagHostMapping.put("昨日的暴雨再大也淋不湿今天的我🌂", "6");
        tagHostMapping.put("那些以为走不出的雨季 后来都成了滋养生命的河流🌧", "6");
        tagHostMapping.put("也许是天气 也许是运气 也许是因为有人不放弃🌤", "6");
        tagHostMapping.put("保持心脏震荡，有人与你共鸣💓", "6");
        tagHostMapping.put("春会来 事会顺 人会好 花会开🌸", "6");
        tagHostMapping.put("亲爱的，无论如何，你都不会完蛋的💪", "6");
        tagHostMapping.put("到现在为止，你已经从所有你认为不会过去的事情中幸存下来🏆", "6");
        tagHostMapping.put("所有的雨都是阵雨，雨停了，阳光洒下来，彩虹就出现了🌈", "6");
        tagHostMapping.put("没有在春天发芽也没关系，你什么时候开始生长，什么时候就是你的春天。🌱", "6");
        tagHostMapping.put("生命给了多少积雪 就能遇到多少春天❄️", "6");
        tagHostMapping.put("爱会踮脚，也会弯腰❤️", "6");
        tagHostMapping.put("幸福 是两双眼睛看向同一个未来👁", "6");
        tagHostMapping.put("人在下定决心要幸福的那一刻，就已经开始幸福了😊", "6");
        // ID "8" appears only in these lines, so removing them would leave getHostIdForTag unable
        // to return "8" for any input.
        tagHostMapping.put("人，焦虑没什么不好的，就像饼干，焦焦的也很好吃🍪", "8");
        tagHostMapping.put("美味的食物是奖励，不是敌人🍰", "8");
        tagHostMapping.put("幸福有时候不说话 却在平淡中生根发芽🌿", "8");
        tagHostMapping.put("幸福是一碗玉米排骨汤🍲", "8");
        tagHostMapping.put("吃饱喝足，才有力气做梦🍜", "8");
        tagHostMapping.put("人间烟火，各有遗憾，今天比昨天好，这就是希望🕯", "8");
        tagHostMapping.put("长久的散步，深入的聊天，无数次的进入公园，而不把这当成浪费时间🌳", "8");
        
        // ID 7
        tagHostMapping.put("颠簸的生活也要闪亮的过✨", "7");
        tagHostMapping.put("苦难是花开的伏笔 冬天总为春天作序🌺", "7");
        tagHostMapping.put("眼泪是眼泪 我不会后退🚀", "7");
        tagHostMapping.put("世界有浮力 放松就会被托举🎈", "7");
        tagHostMapping.put("泥泞的路才能走出清晰的脚印👣", "7");
        tagHostMapping.put("痛苦只是流经我 我接受 我成长🍀", "7");
        tagHostMapping.put("我所经历的事，要么是好事，要么过段时间是好事🎭", "7");
        tagHostMapping.put("过度内耗是欺负自己🧘", "7");
        tagHostMapping.put("漂亮的眼睛不要流出伤心的眼泪👁", "7");
        tagHostMapping.put("天塌了就当被子盖了🛏", "7");
        tagHostMapping.put("谁都会犯错误 所以铅笔的另一头才会有橡皮✏️", "7");
        tagHostMapping.put("难走的路都是变好的路🏔", "7");
        tagHostMapping.put("抓住幸福比忍受痛苦更需要勇气🦋", "7");
        tagHostMapping.put("祝你在无数选择中走向自己🧭", "7");
        tagHostMapping.put("不存在十全十美的文章，如同不存在彻头彻尾的绝望📜", "7");
        tagHostMapping.put("我又划着我的断浆出发了🚣", "7");
        tagHostMapping.put("就算竹篮打水一场空，篮子也干净了🧺", "7");
        tagHostMapping.put("失败的是这件事，不是你这个人❌", "7");
        // Keys use full-width punctuation such as "，". Both lookups compare it literally, because
        // the stripping regex leaves punctuation alone, so input with an ASCII comma in its place
        // ends at "6".
        tagHostMapping.put("任何人在你身边都是流动的，任何关系在你身边都是流动的，不要太执着于抓住和失去🌊", "7");
    }
    
    /**
     * 获取全部标签文本
     */
    static List<String> getAllTags() {
        // Copies the keys into a fresh ArrayList on each call, so callers may sort or edit the
        // list without touching the map. The order is HashMap iteration order, not the order of
        // the puts above. The method is package-private, so only classes in this package can call
        // it.
        return new ArrayList<>(tagHostMapping.keySet());
    }

    /**
     * 根据标签获取对应的主持人ID
     * 
     * @param emotionTag 情绪标签文本
     * @return 对应的主持人ID，如果没有找到返回默认ID "6"
     */
    public static String getHostIdForTag(String emotionTag) {
        // The first lookup uses String.equals, so spaces, full-width punctuation and the trailing emoji
        // must match the key exactly, including any U+FE0F after symbols like "☁️". For example,
        // "人生缓缓 自有答案📖" returns "5". Empty or unmatched text ends up as "6", the same ID that real
        // group-6 tags get, so callers cannot tell a fallback from a match.
        if (tagHostMapping.containsKey(emotionTag)) {
            // Every stored value is a non-null literal, so this returns a non-null ID whenever
            // containsKey succeeded.
            return tagHostMapping.get(emotionTag);
        }

        // 尝试去除emoji后再次匹配
        String textOnly = emotionTag.replaceAll("[\\x{10000}-\\x{10FFFF}\\u2300-\\u27FF\\uFE0F]", "");
        // The regex above removes every code point above U+FFFF (such as 🎵), the chars U+2300–U+27FF
        // (such as ☀ and ⏰) and U+FE0F, from the tag and from each key alike, so "日日是好日 事事是好事"
        // matches the key "日日是好日 事事是好事📅", and "…幻想☁" the key "…幻想☁️". A null
        // tag fails the first containsKey and then throws NullPointerException at replaceAll.
        for (Map.Entry<String, String> entry : tagHostMapping.entrySet()) {
            // Each call that misses the exact lookup strips every key again, so the cost grows
            // with the size of the table. An input made only of emoji strips to "" and matches no
            // key, since every key keeps some text after stripping, so it ends at "6".
            if (entry.getKey().replaceAll("[\\x{10000}-\\x{10FFFF}\\u2300-\\u27FF\\uFE0F]", "").equals(textOnly)) {
                // If two keys ever strip to the same text, whichever one HashMap iterates first
                // wins. New tags should therefore differ in their words, not only in their emoji.
                return entry.getValue();
            }
        }

        // 默认返回主持人 "6"
        return "6";
    }
}
