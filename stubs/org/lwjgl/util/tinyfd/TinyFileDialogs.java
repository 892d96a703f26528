// Stand-in for LWJGL's TinyFileDialogs, the native file dialog, which this machine can't show: the "open"
// dialog answers with the file the run names in the system property standin.pick (unset: cancelled).
package org.lwjgl.util.tinyfd;

import org.lwjgl.PointerBuffer;

public final class TinyFileDialogs {
    private TinyFileDialogs() {}

    /** The picked file's path, or null when the dialog is cancelled. */
    public static String tinyfd_openFileDialog(CharSequence title, CharSequence defaultPath, PointerBuffer filterPatterns,
                                               CharSequence filterDescription, boolean allowMultipleSelects) {
        return System.getProperty("standin.pick");
    }
}
