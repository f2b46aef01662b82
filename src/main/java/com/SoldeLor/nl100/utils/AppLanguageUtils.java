package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Turns the app's own language tags (Language.LanguageType: EN, SP, DU, JP, ...) into locales
 * and wraps a screen's context in the chosen one.
 */
public class AppLanguageUtils {

    /** Locale of an app tag; an empty or unknown tag gives the system locale. */
    public static Locale getLocale(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return Locale.getDefault();
        }
        switch (tag.trim().toUpperCase(Locale.ROOT)) {
            case "EN": return Locale.ENGLISH;
            case "CN": return Locale.SIMPLIFIED_CHINESE;
            case "TW": return Locale.TRADITIONAL_CHINESE;
            case "FR": return Locale.FRENCH;
            case "DE": return Locale.GERMAN;
            case "IT": return Locale.ITALIAN;
            case "JP": return Locale.JAPANESE;
            case "KR": return Locale.KOREAN;
            case "SP": return new Locale("es");
            case "RU": return new Locale("ru");
            case "AR": return new Locale("ar");
            case "PT": return new Locale("pt");
            case "TR": return new Locale("tr");
            case "IN": return new Locale("in");
            case "EL": return new Locale("el");
            case "TH": return new Locale("th");
            case "PL": return new Locale("pl");
            case "VI": return new Locale("vi");
            case "DU": return new Locale("nl");
            case "SE": return new Locale("sv");
            case "FI": return new Locale("fi");
            case "HU": return new Locale("hu");
            case "RO": return new Locale("ro");
            case "CZ": return new Locale("cs");
            case "SU": return new Locale("bs");
            default: return Locale.getDefault();
        }
    }

    private static final String[] TAGS = {"EN", "CN", "TW", "FR", "DE", "IT", "JP", "KR", "SP", "RU",
            "AR", "PT", "TR", "IN", "EL", "TH", "PL", "VI", "DU", "SE", "FI", "HU", "RO", "CZ", "SU"};

    /** App tag of a locale (Chinese by its country); "EN" when the app has no such language. */
    public static String getTag(Locale locale) {
        for (String tag : TAGS) {
            Locale l = getLocale(tag);
            if (l.getLanguage().equals(locale.getLanguage())
                    && (!"zh".equals(l.getLanguage()) || l.getCountry().equals(locale.getCountry()))) {
                return tag;
            }
        }
        return "EN";
    }

    public static Context attachBaseContext(Context context, String tag) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getLocale(tag));
        return context.createConfigurationContext(config);
    }
}
