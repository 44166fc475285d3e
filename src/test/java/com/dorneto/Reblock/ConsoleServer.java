package com.dorneto.Reblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server as its own process in a run folder, types the given lines at its
 * console, and returns what it printed. Each call is one server start, so a second call on the
 * same folder is a restart. A task id holds its start time, so "{id}" in a line stands for the
 * first task id the server prints, and that line is typed only once the id has been printed.
 */
final class ConsoleServer {
    private static final Pattern TASK_ID = Pattern.compile("\\(ID: (task_\\S+?)\\)");

    private ConsoleServer() {}

    static String run(Path runDir, String... lines) throws IOException, InterruptedException {
        return run(List.of(), runDir, lines);
    }

    /** The same, with these options given to the server's JVM. */
    static String run(List<String> jvmOptions, Path runDir, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", runDir.toString()));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        StringBuilder out = new StringBuilder();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String id = null;
            for (String line : lines) {
                if (line.contains("{id}") && id == null) {
                    in.flush();
                    for (String printed; id == null && (printed = reader.readLine()) != null; ) {
                        out.append(printed).append('\n');
                        Matcher m = TASK_ID.matcher(printed);
                        id = m.find() ? m.group(1) : null;
                    }
                }
                in.write(line.replace("{id}", String.valueOf(id)) + "\n");
            }
            in.close();
            reader.lines().forEach(printed -> out.append(printed).append('\n'));
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("server did not stop");
        }
        return out.toString();
    }

    /** What was printed after the line `chat <mark>` and before the next chat line. */
    static String after(String out, String mark) {
        String start = "<Steve> " + mark + "\n";
        int from = out.indexOf(start);
        assertTrue(from >= 0, out);
        from += start.length();
        int to = out.indexOf("<Steve> ", from);
        return out.substring(from, to < 0 ? out.length() : to);
    }

    /** The lines stand together, in this order, in what was printed. */
    static void assertHas(String out, String... lines) {
        assertTrue(out.contains(String.join("\n", lines)), out);
    }
}
