/*
 * Test helper for the form scripts. run reads a setup file's lines, appends the test's commands,
 * feeds them all to the host Runner and returns everything it printed as UTF-8 text. assertPrints
 * then checks that the expected lines appear in that output in the given order.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Runner;

/**
 * Runs a form's setup script from src/test/resources and then the given runner commands.
 */
public final class Scripts {

    private Scripts() {
    }

    public static String run(String setup, String... commands) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Setup lines come first, so the commands act on the data and pages the setup created.
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("src/test/resources", setup)));
        lines.addAll(Arrays.asList(commands));
        // Autoflush is on so the Runner's output is in the buffer before it is read.
        new Runner(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(lines);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Each expected line stands in the output, in that order. */
    public static void assertPrints(String output, String... expected) {
        int from = 0;
        for (String line : expected) {
            // Appending "\n" makes each expected text end at a line end, though it may be the tail
            // of a longer line.
            int at = output.indexOf(line + "\n", from);
            assertTrue(at >= 0, "expected \"" + line + "\" after position " + from + " in:\n" + output);
            // The next search starts at this match's newline, so each expected line needs its own
            // later output line; expecting "a" twice needs two matching lines.
            from = at + line.length();
        }
    }
}
