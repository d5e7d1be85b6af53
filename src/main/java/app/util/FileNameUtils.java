package app.util;

import java.io.File;

import v2.l_2;

abstract class FileNameUtils extends UtilsBase {

    // Returns the part of the file name after its last dot, or "" when there is none.
    public static String stripDots(File $this$stripDots) {
        l_2.e($this$stripDots, "<this>");
        // Only the file's own name is used, so a dot in a parent directory name does not count.
        String $this$stripDots_u24lambda_u2d17 = $this$stripDots.getName();
        l_2.d($this$stripDots_u24lambda_u2d17, "getName(...)");
        return d3.f_2.S($this$stripDots_u24lambda_u2d17, '.', "");
    }

}
