package com.ixvabex.android.reagepro.music;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;

/**
 * For tests whose server serves other content than the usual: a test changes files of the
 * stand-in's content folder (stubs/content) and each is put back as it was after the test.
 */
public abstract class ServedContentTestBase extends AppTestBase {

    private final Map<Path, byte[]> _originals = new LinkedHashMap<>();

    /** The served text of a file of the content folder. */
    protected static String served(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/content", path)), StandardCharsets.UTF_8);
    }

    /** Serves text as that file from now on; null removes the file. */
    protected void serve(String path, String text) throws IOException {
        Path file = Paths.get("stubs/content", path);
        if (!_originals.containsKey(file)) {
            _originals.put(file, Files.exists(file) ? Files.readAllBytes(file) : null);
        }
        if (text == null) {
            Files.deleteIfExists(file);
        } else {
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The served configuration with one text replaced, which must be there. */
    protected void serveConfiguration(String text, String replacement) throws IOException {
        String configuration = served("configuration_en.json");
        if (!configuration.contains(text)) {
            throw new AssertionError("the served configuration has no " + text);
        }
        serve("configuration_en.json", configuration.replace(text, replacement));
    }

    @After
    public void restoreContent() throws IOException {
        for (Map.Entry<Path, byte[]> original : _originals.entrySet()) {
            if (original.getValue() == null) {
                Files.deleteIfExists(original.getKey());
            } else {
                Files.write(original.getKey(), original.getValue());
            }
        }
    }
}
