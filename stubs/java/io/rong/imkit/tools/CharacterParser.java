/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * pinyin of a text, with pinyin4j.
 */
package io.rong.imkit.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CharacterParser {
    private static final CharacterParser instance = new CharacterParser();

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return instance;
    }

    /** Each Chinese character as its (first) pinyin in lower case without tones; other characters as they are. */
    public String getSelling(String chs) {
        StringBuilder out = new StringBuilder();
        if (chs == null) return "";
        for (char c : chs.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            if (pinyin != null && pinyin.length > 0) out.append(pinyin[0]);
            else out.append(c);
        }
        return out.toString();
    }
}
