/*
 * Gives SDK code one shared string reader tied to the application context, and the locale that the
 * app's resources use now. getInstance must run before getString or getLocale, because both read
 * the context it stores.
 */
package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.locale.NXPStringResourceReader;

import java.util.Locale;

/**
 * Reads the SDK's strings in the application's current locale.
 */
public class NXToyLocaleManager implements NXPStringResourceReader {
    public static final class ToyLocale {
        private final Locale locale;

        private ToyLocale(Locale locale) {
            this.locale = locale;
        }

        /**
         * Language and country, such as "en_US".
         */
        public String getLocaleCode() {
            return locale.toString();
        }
    }

    private static final NXToyLocaleManager instance = new NXToyLocaleManager();

    private Context context;

    public static NXToyLocaleManager getInstance(Context context) {
        // Storing the application context keeps the singleton from holding an activity. Each call
        // overwrites the stored context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    @Override
    public String getString(int resId) {
        return context.getString(resId);
    }

    public ToyLocale getLocale() {
        return new ToyLocale(context.getResources().getConfiguration().getLocales().get(0));
    }
}
