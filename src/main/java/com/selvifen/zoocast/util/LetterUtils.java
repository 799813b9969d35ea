/*
 * Validates the text of a letter before it is sent. validateLetterContent runs a fixed sequence of
 * checks: empty, too short, too long, garbled, only symbols, link, then contact details. It
 * reports the first failure's message through a ValidationCallback, or calls onValid when none
 * fails. validateAndShowToast wraps it, shows that message as a Toast and turns the synchronous
 * callback into a boolean. The checks only read the string and the static patterns and keyword
 * list, which nothing here modifies.
 */
package com.selvifen.zoocast.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LetterUtils {
    /**
     * Compared after ASCII punctuation and whitespace are removed. So "帮帮我" (3 chars) fails, while
     * "今天心情不错，想聊聊天" passes because the full-width comma survives the removal, leaving 11 chars.
     */
    private static final int MIN_CONTENT_LENGTH = 5;
    /**
     * Compared with the raw length in UTF-16 units, spaces and punctuation included, so 501 copies
     * of one CJK character exceed it by one.
     */
    private static final int MAX_CONTENT_LENGTH = 500;
    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://(?:[-\\w.]|(?:%[\\da-fA-F]{2}))+[/\\w\\-./?%&=~]*|www\\.[^\\s/$.?#].[^\\s]*",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches eleven digits starting with 1 and then 3–9, optionally after +86, such as
     * 13812345678; there are no digit boundaries, so such a run inside a longer number also
     * matches.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "1[3-9]\\d{9}|(?:\\+86)?1[3-9]\\d{9}"
    );
    /**
     * Matched as substrings of the lowercased letter, so the Latin entries must stay lowercase to
     * match at all; short ones such as vx also hit inside longer words.
     */
    private static final String[] WECHAT_KEYWORDS = {
            "vx", "v x", "微信", "weixin", "wechat", "加我", "联系我", "扫码", "微信号"
    };

    /**
     * 信件内容校验回调接口
     */
    public interface ValidationCallback {
        /**
         * 校验通过
         */
        void onValid();
        
        /**
         * 校验失败，返回提示信息
         * @param message 提示消息
         */
        void onInvalid(String message);
    }

    /**
     * 验证信件内容是否合法
     * @param context 上下文，为null时不进行校验
     * @param content 信件内容
     * @param callback 校验结果回调
     */
    public static void validateLetterContent(Context context, String content, ValidationCallback callback) {
        // With no context or no callback nothing is reported at all, although the checks below
        // never read the context.
        if (context == null || callback == null) {
            return;
        }

        // The first failing check wins and the rest are skipped; emptiness comes first so blank
        // input gets its own message rather than the too-short one, which would also match it.
        if (isEmptyOrWhitespace(content)) {
            callback.onInvalid("我还没听清你的心情呢～可以先写一两句话给我吗？");
            return;
        }

        if (isTooShort(content)) {
            callback.onInvalid("我有点好奇发生了什么～可以多告诉我一点吗？");
            return;
        }

        if (isTooLong(content)) {
            callback.onInvalid("这封信有点长，小动物一口吃不完～可以先挑一件最让你在意的事写给我吗？");
            return;
        }

        // Emoji are stored as surrogate pairs or symbol characters, which the ratio test counts as
        // invalid. So a letter made only of emoji, like the four-emoji test input, is reported
        // here before the emoji check below is reached.
        if (isGarbledText(content)) {
            callback.onInvalid("我好像只看到一串神秘符号，还听不懂你的心情～可以再换一种方式写给我吗？");
            return;
        }

        if (isOnlyEmojiOrPunctuation(content)) {
            callback.onInvalid("这些表情我都懂一点点，但还想更了解你～试着用一两句话说说，现在最想聊什么？");
            return;
        }

        if (containsUrl(content)) {
            callback.onInvalid("这里是给心情休息的小房间，不接广告和链接噢～可以跟我聊聊生活、感情或最近的压力，我会认真听。");
            return;
        }

        if (containsContactInfo(content)) {
            callback.onInvalid("为了保护你的隐私，建议不要在信里留下手机号或微信～只要把事情本身告诉我就好，我一直在这儿。");
            return;
        }

        callback.onValid();
    }

    /**
     * 直接验证并显示Toast
     * @param context 上下文
     * @param content 信件内容
     * @return 校验未通过时返回true
     */
    public static boolean validateAndShowToast(Context context, String content) {
        // A one-element array lets the anonymous callback write a result the enclosing method can
        // read; this works because validateLetterContent calls back synchronously, before it
        // returns.
        final boolean[] isInvalid = {false};
        
        validateLetterContent(context, content, new ValidationCallback() {
            @Override
            public void onValid() {
                isInvalid[0] = false;
            }
            
            @Override
            public void onInvalid(String message) {
                isInvalid[0] = true;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Stays false when context is null, because then no callback fires, so a null context
        // reads as valid.
        return isInvalid[0];
    }

    /**
     * 检查是否为空或只有空格
     */
    private static boolean isEmptyOrWhitespace(String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        // trim drops only characters up to U+0020, so a letter of full-width spaces (U+3000) is
        // not treated as empty here.
        return content.trim().isEmpty();
    }

    /**
     * 检查去掉标点和空白后是否少于5个字符
     */
    private static boolean isTooShort(String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        
        String trimmed = content.replaceAll("[\\p{Punct}\\p{Space}]", "").trim();
        
        return trimmed.length() < MIN_CONTENT_LENGTH;
    }

    /**
     * 检查是否超过500个字
     */
    private static boolean isTooLong(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return content.length() > MAX_CONTENT_LENGTH;
    }

    /**
     * 检查是否是乱码
     * 乱码判断逻辑：非中文、非英文、非数字、非空格、非标点符号的字符比例超过40%
     */
    private static boolean isGarbledText(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        int validCount = 0;
        // Counted in UTF-16 units, so a character outside the Basic Multilingual Plane contributes
        // two units, each judged on its own.
        int totalCount = content.length();

        for (int i = 0; i < totalCount; i++) {
            char c = content.charAt(i);
            if (isChineseCharacter(c) || isEnglishLetter(c) || isDigit(c) || isSpace(c) || isPunctuation(c)) {
                validCount++;
            }
        }

        double validRatio = (double) validCount / totalCount;
        // Garbled when fewer than 60% of units fall in the accepted classes; e.g. "ab$^" has 2
        // valid of 4 ($ and ^ are symbols, not punctuation), ratio 0.5, so it is garbled.
        return validRatio < 0.6;
    }

    /**
     * 检查是否只有表情或标点符号
     */
    private static boolean isOnlyEmojiOrPunctuation(String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }

        // \p{So} and \p{Sk} strip symbol characters. What remains must be something other than
        // symbols, punctuation (ASCII or Unicode) and whitespace.
        String contentWithoutPunctuation = content.replaceAll("[\\p{Punct}\\p{P}\\p{Space}\\p{So}\\p{Sk}]", "");
        
        // Letters, digits and CJK characters survive the removal, so any one of them makes this
        // false.
        return contentWithoutPunctuation.trim().isEmpty();
    }

    /**
     * 检查是否包含URL
     */
    private static boolean containsUrl(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        Matcher matcher = URL_PATTERN.matcher(content);
        return matcher.find();
    }

    /**
     * 检查是否包含联系方式（手机号或微信）
     */
    private static boolean containsContactInfo(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        // The lowercase copy serves only the keyword scan; the phone pattern runs on the original
        // text because digits have no case.
        String lowerContent = content.toLowerCase();

        Matcher phoneMatcher = PHONE_PATTERN.matcher(content);
        if (phoneMatcher.find()) {
            return true;
        }

        for (String keyword : WECHAT_KEYWORDS) {
            if (lowerContent.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for the Unicode punctuation categories; currency and math symbols such as $, ^ and
     * + are symbols, so they count as invalid in the ratio test.
     */
    private static boolean isPunctuation(char c) {
        return (Character.getType(c) == Character.OTHER_PUNCTUATION ||
                Character.getType(c) == Character.START_PUNCTUATION ||
                Character.getType(c) == Character.END_PUNCTUATION ||
                Character.getType(c) == Character.CONNECTOR_PUNCTUATION ||
                Character.getType(c) == Character.DASH_PUNCTUATION ||
                Character.getType(c) == Character.INITIAL_QUOTE_PUNCTUATION ||
                Character.getType(c) == Character.FINAL_QUOTE_PUNCTUATION ||
                Character.getType(c) == Character.OTHER_PUNCTUATION);
    }

    private static boolean isChineseCharacter(char c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || 
               (c >= 0x3400 && c <= 0x4DBF) || 
               (c >= 0x20000 && c <= 0x2A6DF) || 
               (c >= 0x2A700 && c <= 0x2B73F) || 
               (c >= 0x2B740 && c <= 0x2B81F) || 
               (c >= 0x2B820 && c <= 0x2CEAF) || 
               (c >= 0xF900 && c <= 0xFAFF) || 
               (c >= 0x2F800 && c <= 0x2FA1F);
    }

    /**
     * 检查是否是英文字母
     */
    private static boolean isEnglishLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * 检查是否是数字
     */
    private static boolean isDigit(char c) {
        // ASCII digits only; full-width digits count as invalid in the ratio test.
        return c >= '0' && c <= '9';
    }

    /**
     * 检查是否是空格
     */
    private static boolean isSpace(char c) {
        // Only the space and these three ASCII controls; other whitespace such as U+3000 counts as
        // invalid in the ratio test.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }
}
