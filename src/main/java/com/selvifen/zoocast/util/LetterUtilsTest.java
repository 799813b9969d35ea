/*
 * Exercises LetterUtils by hand rather than through a test framework. testValidation prints a
 * header and feeds a fixed list of named inputs to testCase. testCase prints each name and text,
 * then the pass or fail message. The context is a ContextWrapper around null, which is itself
 * non-null, so validateLetterContent runs every check instead of returning early.
 */
package com.selvifen.zoocast.util;

import android.content.ContextWrapper;

public class LetterUtilsTest {

    public static void testValidation() {
        LetterUtils.ValidationCallback callback = new LetterUtils.ValidationCallback() {
            @Override
            public void onValid() {
                System.out.println("✅ 验证通过");
            }

            @Override
            public void onInvalid(String message) {
                System.out.println("❌ 验证失败: " + message);
            }
        };

        System.out.println("=== LetterUtils 验证测试 ===");

        testCase("空内容", "", callback);
        testCase("只有空格", "   ", callback);
        testCase("太短", "嗨", callback);
        testCase("太短2", "帮帮我", callback);
        testCase("正常长度", "今天心情不错，想聊聊天", callback);
        // 501 characters is one more than the 500 limit, so this case fails on length.
        testCase("超长内容", generateLongContent(501), callback);
        testCase("乱码", "asdflkj@#$%^&*()!@#asdf", callback);
        testCase("只有表情", "😊😂👍❤️", callback);
        testCase("只有标点", "。，！？~", callback);
        testCase("包含URL", "来玩这个游戏吧 https://example.com", callback);
        testCase("包含手机号", "联系我 13812345678", callback);
        testCase("包含微信", "加我vx: abc123", callback);
        testCase("正常内容", "最近工作压力很大，想找人聊聊", callback);
    }

    private static void testCase(String name, String content, LetterUtils.ValidationCallback callback) {
        System.out.println("\n测试: " + name);
        System.out.println("内容: " + content);
        // A null context skips every check; the checks themselves read nothing from the context.
        LetterUtils.validateLetterContent(new ContextWrapper(null), content, new LetterUtils.ValidationCallback() {
            @Override
            public void onValid() {
                System.out.println("✅ 验证通过");
            }

            @Override
            public void onInvalid(String message) {
                System.out.println("❌ 验证失败: " + message);
            }
        });
    }

    /**
     * Each appended character is one UTF-16 unit, so the returned string's length equals the
     * argument exactly.
     */
    private static String generateLongContent(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("测");
        }
        return sb.toString();
    }
}
