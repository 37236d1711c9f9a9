package com.selbenia.qq.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterParserTest {

    // The index letter as the contact lists derive it (UserService.synchronize).
    private static String indexLetter(String name) {
        String character = CharacterParser.getInstance().getSpelling(name).substring(0, 1).toUpperCase();
        return character.matches("[A-Z]") ? character : "#";
    }

    @Test
    public void givesTheIndexLetterOfAName() {
        assertEquals("Z", indexLetter("张三"));
        assertEquals("O", indexLetter("欧阳娜娜"));
        assertEquals("T", indexLetter("tom"));
        assertEquals("#", indexLetter("110报警"));
    }

    @Test
    public void spellsChineseInPinyinForTheSearch() {
        assertEquals("zhangsan", CharacterParser.getInstance().getSpelling("张三"));
        assertEquals("Tomli", CharacterParser.getInstance().getSpelling("Tom李"));
    }
}
