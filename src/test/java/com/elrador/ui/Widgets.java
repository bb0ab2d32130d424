package com.elrador.ui;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Finds a control on the screen as a user would see it, for tests that press buttons. */
public class Widgets {
    public static Button button(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) {
            return (Button) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
