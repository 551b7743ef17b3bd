/* Part of the dispatch-server stand-in: its log, on standard output and in a file. */
package dispatchstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class Log {
    private static Path file;

    static void open(Path path) throws IOException {
        file = path;
        Files.writeString(file, "", StandardCharsets.UTF_8);
    }

    static synchronized void line(String text) {
        System.out.println(text);
        try {
            Files.writeString(file, text + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("log: " + e.getMessage());
        }
    }

    private Log() {
    }
}
