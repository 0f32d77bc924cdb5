/*
 * Closes any Closeable without throwing: null is ignored, and an IOException is only printed.
 */
package cn.allezo.camera.update;

import java.io.Closeable;
import java.io.IOException;

public class FileUtil {

    /** 关闭流，可以为 null */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
