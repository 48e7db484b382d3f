package app.tracking;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The pattern accepts one or more ASCII letters, digits or spaces.
 */
public final class AlphanumericValidator {
    public final ArrayList items = new ArrayList();

    static {
        // The compiled pattern is not kept.
        Pattern.compile("^[a-zA-Z0-9 ]+$");
    }
}
