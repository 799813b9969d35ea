package com.selvifen.zoocast.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks MainActivity runs on a letter before sending it. */
@RunWith(RobolectricTestRunner.class)
public class LetterContentRulesTest {

    /** Returns null when the letter passes, else the message shown to the user. */
    private static String check(String content) {
        String[] result = {"no callback"};
        LetterUtils.validateLetterContent(RuntimeEnvironment.getApplication(), content,
                new LetterUtils.ValidationCallback() {
                    @Override public void onValid() { result[0] = null; }
                    @Override public void onInvalid(String message) { result[0] = message; }
                });
        return result[0];
    }

    @Test
    public void anOrdinaryLetterPasses() {
        assertNull(check("今天工作有点累，想听你说说话。"));
    }

    @Test
    public void lengthRules() {
        assertTrue(check("   ").contains("还没听清"));
        assertTrue(check("累了").contains("多告诉我一点"));
        assertTrue(check("好".repeat(501)).contains("有点长"));
        assertNull(check("好".repeat(500)));
    }

    @Test
    public void contentRules() {
        assertTrue(check("☆★♪♫☀☁☂☃好的").contains("神秘符号"));
        assertTrue(check("☆☆☆☆☆!!!!!!!!").contains("这些表情"));
        assertTrue(check("看看这个 https://a.example/x 好吗").contains("广告和链接"));
        assertTrue(check("有事打我电话13812345678好吗").contains("隐私"));
        assertTrue(check("有空的话加我微信聊聊天吧").contains("隐私"));
    }

    @Test
    public void validateAndShowToastReportsRejection() {
        assertEquals(true, LetterUtils.validateAndShowToast(RuntimeEnvironment.getApplication(), "累了"));
        assertEquals(false, LetterUtils.validateAndShowToast(RuntimeEnvironment.getApplication(), "今天工作有点累，想听你说说话。"));
    }

    @Test
    public void theConsoleHarnessPrintsAResultForEachOfItsThirteenCases() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            LetterUtilsTest.testValidation();
        } finally {
            System.setOut(console);
        }
        assertEquals(13, printed.toString(StandardCharsets.UTF_8).split("验证通过|验证失败", -1).length - 1);
    }
}
