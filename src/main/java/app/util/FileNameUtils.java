package app.util;

import java.io.File;
import java.util.Objects;

abstract class FileNameUtils extends UtilsBase {

    // Returns the part of the file name after its last dot, or "" when there is none.
    public static String stripDots(File $this$stripDots) {
        Objects.requireNonNull($this$stripDots, "<this>");
        // Only the file's own name is used, so a dot in a parent directory name does not count.
        String $this$stripDots_u24lambda_u2d17 = $this$stripDots.getName();
        Objects.requireNonNull($this$stripDots_u24lambda_u2d17, "getName(...)");
        int lastDot = $this$stripDots_u24lambda_u2d17.lastIndexOf('.');
        return lastDot == -1 ? "" : $this$stripDots_u24lambda_u2d17.substring(lastDot + 1);
    }

}
