/*
 * Tests MainActivity.ConditionalLengthFilter on a bare EditText. With a limit of 100, it cuts
 * overlong text, trims an append to the room left, and counts a replaced selection as freed room.
 * Text that carries the marker literal is not limited.
 */
package com.selvifen.zoocast.main;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import com.selvifen.zoocast.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letter box's ConditionalLengthFilter(100), as the letter popup sets it on its EditText. */
@RunWith(RobolectricTestRunner.class)
public class LetterLengthFilterTest {
    private static final String MARKER = "UklGRp59JgBXQVZFZm10IBA"; // the literal MainActivity checks for, as written there

    private static EditText letterBox() {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        // This filter is the only one set, so every length seen comes from it.
        box.setFilters(new InputFilter[]{new MainActivity.ConditionalLengthFilter(100)});
        return box;
    }

    @Test
    public void theTextIsCappedAtOneHundredCharacters() {
        EditText box = letterBox();
        box.setText("好".repeat(120));
        assertEquals(100, box.length());

        box.setText("好".repeat(98));
        // 98 plus 3 is 101, so only the first two characters of the append fit.
        box.append("你好吗");
        assertEquals("好".repeat(98) + "你好", box.getText().toString());
        // At 100 characters, the append is dropped.
        box.append("！");
        assertEquals(100, box.length());

        // Replacing a selection frees its room first.
        box.getText().replace(0, 3, "今天晚上好");
        // The 3 replaced characters free 3 places, so only the first 3 of the 5 inserted fit: 3 +
        // 95 + 2 = 100.
        assertEquals("今天晚" + "好".repeat(95) + "你好", box.getText().toString());
    }

    @Test
    public void theMarkerLiftsTheCap() {
        EditText box = letterBox();
        box.setText(MARKER + "好".repeat(120));
        assertEquals(MARKER.length() + 120, box.length());
        // With the marker present, appends are not limited either.
        box.append("还能再写");
        assertEquals(MARKER.length() + 124, box.length());
    }
}
