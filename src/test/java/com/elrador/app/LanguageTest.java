package com.elrador.app;

import static org.junit.Assert.assertEquals;

import com.elrador.configuration.UISettings;

import org.junit.Test;

/** The language chosen in the settings is the one the next start speaks. */
public class LanguageTest {
    @Test
    public void nextStartUsesTheChosenLanguage() throws Exception {
        UISettings.setLanguage("fr");
        // The language is read when the instance is made, so it is set first.
        TestApplication.create("/debug", "localhost:1");
        assertEquals("Statut", Application.i18n.tr("Status"));
        // Put back so that later tests see English.
        UISettings.setLanguage("en");
    }
}
