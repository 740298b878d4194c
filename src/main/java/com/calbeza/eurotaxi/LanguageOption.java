/*
 * Pairs a language's display name with the code passed to changeLanguage.
 */
package com.calbeza.eurotaxi;

public class LanguageOption {
    public String displayName;
    public String languageCode;

    public LanguageOption(String displayName, String languageCode) {
        this.displayName = displayName;
        this.languageCode = languageCode;
    }
}
