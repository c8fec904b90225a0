package kotlin.io.path;

import java.nio.file.FileSystemLoopException;

public final class Wwwwwwwww {
    public static FileSystemLoopException Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(String file) {
        return new FileSystemLoopException(file);
    }
}
