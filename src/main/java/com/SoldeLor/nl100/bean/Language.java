/*
 * Describes a language as two public strings, a short type code and a readable name, and keeps the
 * fixed set of codes that langueType is meant to take as constants in a nested class. Nothing
 * links the two: either constructor accepts any string, and the fields can be reassigned directly
 * at any time.
 */
package com.SoldeLor.nl100.bean;

import com.SoldeLor.nl100.entity.Entity;

public class Language extends Entity {

    /**
     * Short language code, expected to equal one of the LanguageType constants; no check enforces
     * this, and it is null after the no-argument constructor.
     */
    public String langueType;
    /**
     * Readable name paired with the code; also null unless set.
     */
    public String langueName;


    /**
     * Leaves both fields null, for callers that fill the public fields afterwards.
     */
    public Language() {
    }

    public Language(String langueType, String langueName) {
        this.langueType = langueType;
        this.langueName = langueName;
    }

    /**
     * Each constant is a public static final String initialised with a literal, so it is a
     * compile-time constant that Java copies into the code using it; after changing a value, code
     * in other classes that reads it needs recompiling to see the new one.
     */
    public static final class LanguageType {

        /**
         * 英语
         */
        public final static String LANGUE_ENGLISH = "EN";

        /**
         * 汉语
         */
        public final static String LANGUE_CHINESE_SIMPLIFIED = "CN";

        /**
         * 繁體中文
         */
        public final static String LANGUE_CHINESE_TRADITIONAL = "TW";

        /**
         * 法语
         */
        public final static String LANGUE_FRENCH = "FR";

        /**
         * 俄语
         */
        public final static String LANGUE_RUSSIAN = "RU";

        /**
         * 西班牙
         */
        public final static String LANGUE_SPANISH = "SP";

        /**
         * 阿拉伯文
         */
        public final static String LANGUE_ARABIC = "AR";

        /**
         * 德文
         */
        public final static String LANGUE_GERMAN = "DE";

        /**
         * 意大利文
         */
        public final static String LANGUE_ITALIAN = "IT";

        /**
         * 葡萄牙文
         */
        public final static String LANGUE_PORTUGUESE = "PT";

        /**
         * 日文
         */
        public final static String LANGUE_JAPANESE = "JP";

        /**
         * 韩文
         */
        public final static String LANGUE_KOREAN = "KR";

        /**
         * 土耳其
         */
        public final static String LANGUE_TURKISH = "TR";

        /**
         * 印尼
         */
        public final static String LANGUE_INDONESIAN = "IN";

        /**
         * 希腊
         */
        public final static String LANGUE_GREECE = "EL";

        /**
         * 泰文
         */
        public final static String LANGUE_THAI = "TH";

        /**
         * 波兰文
         */
        public final static String LANGUE_POLISH = "PL";

        /**
         * 越南文
         */
        public final static String LANGUE_VIETNAMESE = "VI";

        /**
         * 荷兰文
         */
        public final static String LANGUE_DUTCH = "DU";

        /**
         * 瑞典文
         */
        public final static String LANGUE_SWEDISH = "SE";

        /**
         * 芬兰文
         */
        public final static String LANGUE_FINNISH = "FI";

        /**
         * 匈牙利文
         */
        public final static String LANGUE_HUNGARIAN = "HU";

        /**
         * 罗马尼亚文
         */
        public final static String LANGUE_ROMANIAN = "RO";

        /**
         * 捷克文
         */
        public final static String LANGUE_CZECH = "CZ";

        /**
         * 波斯尼亚-黑塞哥维纳文
         */
        public final static String LANGUE_BOSNIAN = "SU";
    }

}
