package com.zalsano.emerceupdate2voice.core;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide values: the language the content is shown in, the languages the app offers and the
 * backend's address.
 */
public class Global {

    /**
     * The backend's base URL as the code names it.
     */
    public static final String API_URL = "https://api.backend.example/meetandmatchsecure.svc";

    /**
     * The languages the content is localized in; the first one is the fallback.
     */
    public static final List<String> AVAILABLE_LANGUAGES = Arrays.asList("en", "nl");

    /**
     * Language code of the localizations shown now; BaseActivity resolves it on every screen.
     */
    public static String currentLanguage = AVAILABLE_LANGUAGES.get(0);

    /**
     * The one setting for the backend's address: the system property backend.url, else API_URL.
     */
    public static String getBackendUrl() {
        return System.getProperty("backend.url", API_URL);
    }
}
