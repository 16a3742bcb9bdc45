package org.valrevan.rayzWardrobe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Console;

/**
 * Starts the stand-in server in a folder with the plug-in from target/classes, as a server owner
 * starts it with the jar in plugins/, and runs console lines on it.
 */
final class StandIn implements AutoCloseable {
    private final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;
    private int read;

    /** Pairs of text to find and its replacement in the bundled config.yml, written before start. */
    StandIn(Path folder, String... configChanges) throws IOException {
        this.folder = folder;
        if (configChanges.length > 0) {
            edit("config.yml", Files.readString(Path.of("target/classes/config.yml")), configChanges);
        }
        start();
    }

    private void start() throws IOException {
        console = new Console(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8),
                List.of(new File("target/classes")));
    }

    /** Writes the file into the plug-in's data folder with each pair's text replaced. */
    void edit(String file, String text, String... changes) throws IOException {
        for (int i = 0; i < changes.length; i += 2) {
            if (!text.contains(changes[i])) {
                throw new IllegalArgumentException(changes[i]);
            }
            text = text.replace(changes[i], changes[i + 1]);
        }
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    /** Runs the lines and returns everything printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        String all = output.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Stops the server, returning what it printed, and starts it again on the same folder. */
    String restart() throws IOException {
        console.stop();
        String stopped = run();
        start();
        return stopped;
    }

    Path data(String path) {
        return folder.resolve("plugins/RayzWardrobe/" + path);
    }

    static String uuid(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The slot number of the first item line of a look output that contains the text. */
    static int slotOf(String look, String text) {
        Matcher matcher = Pattern.compile("\\] +(\\d+): [^\\n]*" + Pattern.quote(text)).matcher(look);
        if (!matcher.find()) {
            throw new AssertionError(text + " not in " + look);
        }
        return Integer.parseInt(matcher.group(1));
    }

    @Override
    public void close() {
        console.stop();
    }
}
