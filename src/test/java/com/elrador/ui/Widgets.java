package com.elrador.ui;

import java.util.function.Predicate;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Finds a control on the screen as a user would see it, for tests that press buttons or read labels. */
public class Widgets {
    /**
     * Matches the text exactly. Returns null if no button has that text.
     */
    public static Button button(Control control, String text) {
        return (Button) find(control, c -> c instanceof Button && text.equals(((Button) c).getText()));
    }

    /** The first control, this one or one inside it, that matches; null if none does. */
    public static Control find(Control control, Predicate<Control> matches) {
        // The search is depth-first: this control before its children, and children in getChildren
        // order. The first match in that order wins.
        if (matches.test(control)) {
            return control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
