package de.dalladex.util.modulelock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The lock of a module that only one client may change at a time
 */
public class ModuleLock {

    /**
     * Tells the user who holds the lock of the module
     */
    public static void displayDialogModuleLocked(JFrame parent, LockClientInformation lockKeeper, String moduleName) {
        JOptionPane.showMessageDialog(parent, "The module \"" + moduleName + "\" is locked by "
                + (lockKeeper == null ? "another client" : lockKeeper.toString()) + ".",
                moduleName, JOptionPane.WARNING_MESSAGE);
    }

}
