/*
 * Public entry point to FileNameUtils.stripDots, which returns the part of a file name after its
 * last dot.
 */
package app.util;

import java.io.File;

abstract public class FileNameHelper extends FileNameUtils {

    public static String stripDots(File $this$stripDots) {
        return FileNameUtils.stripDots($this$stripDots);
    }

}
