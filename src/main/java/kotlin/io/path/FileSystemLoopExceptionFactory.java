/*
 * Builds a java.nio FileSystemLoopException naming the given file.
 */
package kotlin.io.path;

import java.nio.file.FileSystemLoopException;

public final class FileSystemLoopExceptionFactory {
    public static FileSystemLoopException create(String file) {
        return new FileSystemLoopException(file);
    }
}
