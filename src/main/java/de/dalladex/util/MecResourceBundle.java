package de.dalladex.util;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

/**
 * Base of all resource bundles of the program: a list resource bundle whose texts are
 * MessageFormat patterns, {0}, {1}... are replaced by the passed arguments.
 */
public abstract class MecResourceBundle extends ListResourceBundle {

    /**
     * Returns the text of the key, formatted with the passed arguments. Without arguments the
     * text is returned as it is.
     */
    public String getResourceString(String key, Object... args) {
        String text = this.getString(key);
        if (args == null || args.length == 0) {
            return (text);
        }
        return (MessageFormat.format(text, args));
    }

}
