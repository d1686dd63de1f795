/*
 * Detects and removes empty entries in a checklist log whose entries are separated by blank lines
 * ("\n\n").
 */
package com.alsara.tm.utils;

public class ChecklistTextUtils {

    public static boolean logNeedsFormatting(String log) {
        // Example: "a\n\n\n\nb" splits into ["a", "", "b"], so the result is true. An empty log
        // splits into [""] and also returns true.
        String[] fullItems = log.split("\\n\\n");

        for (int i = 0; i < fullItems.length; i++) {
            if (fullItems[i].length() <= 0) {
                return true;
            }
        }
        return false;
    }

    public static String reformatLog(String log) {
        String newLog = "";
        String[] fullItems = log.split("\\n\\n");

        for (int i = 0; i < fullItems.length; i++) {
            if (fullItems[i].length() > 0) {
                // Every kept entry is followed by "\n\n", so the output ends with a separator.
                newLog = newLog + fullItems[i] + "\n\n";
            }
        }
        return newLog;
    }
}
