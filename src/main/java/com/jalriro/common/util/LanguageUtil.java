/*
 * Holds a fixed list of 30 languages, each a display name with a short code, kept in alphabetical
 * order of name. findByCode looks an entry up by code. getNames lists the names in that same
 * order, so position i in the names matches entry i of the list.
 */
package com.jalriro.common.util;

import java.util.LinkedList;
import java.util.List;

public class LanguageUtil {

    /**
     * Fields are public and mutable, and findByCode returns the shared instances, so changing one
     * changes later lookups.
     */
    public static class LanguageItem {
        public LanguageItem(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String name;
        public String code;
    }

    /**
     * Filled once by the static block; this order is the order getNames returns and the order
     * findByCode searches.
     */
    private static List<LanguageItem> languages = new LinkedList<>();

    static {
        languages.add(new LanguageItem("Arabic", "ar"));
        languages.add(new LanguageItem("Chinese", "zh"));
        languages.add(new LanguageItem("Danish", "da"));
        languages.add(new LanguageItem("English", "en"));
        languages.add(new LanguageItem("Filipino", "fil"));
        languages.add(new LanguageItem("Finnish", "fi"));
        languages.add(new LanguageItem("French", "fr"));
        languages.add(new LanguageItem("German", "de"));
        languages.add(new LanguageItem("Greek", "el"));
        languages.add(new LanguageItem("Hindi", "hi"));
        languages.add(new LanguageItem("Indonesian", "id"));
        languages.add(new LanguageItem("Irish", "ga"));
        languages.add(new LanguageItem("Italian", "it"));
        languages.add(new LanguageItem("Japanese", "ja"));
        languages.add(new LanguageItem("Korean", "ko"));
        languages.add(new LanguageItem("Latin", "la"));
        languages.add(new LanguageItem("Malay", "ms"));
        languages.add(new LanguageItem("Norwegian", "nb"));
        languages.add(new LanguageItem("Polish", "pl"));
        languages.add(new LanguageItem("Portuguese", "pt"));
        languages.add(new LanguageItem("Romanian", "ro"));
        languages.add(new LanguageItem("Russian", "ru"));
        languages.add(new LanguageItem("Serbian", "sr"));
        languages.add(new LanguageItem("Slovak", "sk"));
        languages.add(new LanguageItem("Spanish", "es"));
        languages.add(new LanguageItem("Swedish", "sv"));
        languages.add(new LanguageItem("Thai", "th"));
        languages.add(new LanguageItem("Turkish", "tr"));
        languages.add(new LanguageItem("Ukrainian", "uk"));
        languages.add(new LanguageItem("Vietnamese", "vi"));
    }


    /**
     * An exact code match wins first. Otherwise the entry whose code is the input's language
     * subtag is used. For example, "pt-BR" gives Portuguese. A null code throws
     * NullPointerException unless it matched nothing exactly.
     */
    public static LanguageItem findByCode(String code) {
        for (LanguageItem item : languages) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        // The first entry whose code plus '-' prefixes the input wins: "zh-Hant-TW" gives Chinese,
        // while "xx-YY" or a bare unknown code returns null.
        for (LanguageItem item : languages) {
            // Only the subtag before '-' counts, so "fil" is not taken for "fi" (Finnish).
            if (code.startsWith(item.code + "-")) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, so changing it leaves the shared list untouched.
     */
    public static List<String> getNames() {
        List<String> list = new LinkedList<>();
        languages.forEach(item -> {
            list.add(item.name);
        });
        return list;
    }
}
