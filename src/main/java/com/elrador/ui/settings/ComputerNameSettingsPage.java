package com.elrador.ui.settings;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Holds the hint text that the computer name field shows before anything is typed. A name equal
 * to it is refused by ComputerNamingOperation.
 */
public class ComputerNameSettingsPage {
    protected static I18n i18n = I18nFactory.getI18n(ComputerNameSettingsPage.class, "com.elrador.i18n.Messages");

    public static final String NAME_INPUT_INITIAL_TEXT = i18n.tr("Enter a name for this computer");
}
