package com.ralnovel.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Watches Minecraft's {@code crash-reports} directory for client crash report files and
 * hands their contents to {@link CrashHook#reportCrash}. Handled reports are moved into a
 * {@code processed/} subdirectory.
 */
public class CrashFileWatcher {

    /**
     * Matches the standard client crash-report filename, e.g.
     * {@code crash-2024-01-01_12.00.00-client.txt}. Anchored to {@code -client.txt} so
     * {@code crash-...-server.txt} files are ignored.
     */
    private static final Pattern CLIENT_CRASH_PATTERN =
            Pattern.compile("crash-\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}-client\\.txt");

    /**
     * Written under the class lock by init/stop and read without it by the watcher thread, hence
     * volatile.
     */
    private static volatile boolean running = false;
    private static Thread watcherThread;

    private CrashFileWatcher() {}

    /** Starts the watcher exactly once. Safe to call more than once. */
    public static synchronized void init() {
        if (running) return;

        File gameDir = Minecraft.func_71410_x().field_71412_D;
        Path crashReportsDir = new File(gameDir, "crash-reports").toPath();

        try {
            // On failure running stays false, so a later init() call tries again.
            Files.createDirectories(crashReportsDir);
        } catch (IOException e) {
            System.err.println("[CrashLogger] Could not create crash-reports directory, crash watching disabled: " + e);
            return;
        }

        System.out.println("[CrashLogger] CrashFileWatcher starting, watching " + crashReportsDir);

        // Reports already in the directory (e.g. left behind by a previous run) are handled too.
        processExisting(crashReportsDir);

        // Set before the thread starts, or watchLoop would exit at once. processExisting has
        // already run on the caller's thread, sleeping 1 s per report; three leftover reports
        // block init for about 3 s.
        running = true;
        watcherThread = new Thread(() -> watchLoop(crashReportsDir), "CrashLogger-CrashFileWatcher");
        // A daemon thread does not keep the JVM alive on exit.
        watcherThread.setDaemon(true);
        watcherThread.start();
    }

    public static synchronized void stop() {
        running = false;
        if (watcherThread != null) {
            watcherThread.interrupt();
        }
    }

    private static void processExisting(Path crashReportsDir) {
        File[] files = crashReportsDir.toFile().listFiles((dir, name) -> CLIENT_CRASH_PATTERN.matcher(name).matches());
        // listFiles returns null when the path cannot be listed.
        if (files == null) return;
        for (File file : files) {
            processReportFile(file.toPath());
        }
    }

    private static void watchLoop(Path crashReportsDir) {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // CREATE and MODIFY can both fire for one file. After the first successful pass the
            // file is moved away, so later events fail the isRegularFile check.
            crashReportsDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

            while (running) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    return; // interrupted by stop()
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW events carry no context.
                    if (event.context() == null) continue;
                    Path changed = crashReportsDir.resolve((Path) event.context());
                    if (CLIENT_CRASH_PATTERN.matcher(changed.getFileName().toString()).matches()) {
                        processReportFile(changed);
                    }
                }

                // Without reset the key receives no further events.
                if (!key.reset()) {
                    return; // watched directory became inaccessible
                }
            }
        } catch (IOException e) {
            // Only logged while running, so a failure after stop() stays quiet.
            if (running) {
                System.err.println("[CrashLogger] Crash file watcher failed: " + e);
            }
        }
    }

    private static void processReportFile(Path reportFile) {
        try {
            // Give the writer a moment to finish the file.
            Thread.sleep(1000);
            if (!Files.isRegularFile(reportFile) || Files.size(reportFile) == 0) {
                return;
            }
            String content = new String(Files.readAllBytes(reportFile), StandardCharsets.UTF_8);
            // reportCrash returns normally even when it ignores the report, so the file is
            // archived in every case.
            CrashHook.reportCrash(content);
            archive(reportFile);
        } catch (Exception e) {
            System.err.println("[CrashLogger] Failed to process crash report " + reportFile.getFileName() + ": " + e);
        }
    }

    /** Moves a handled report into a {@code processed/} subdirectory so it isn't picked up again. */
    private static void archive(Path reportFile) {
        try {
            Path processedDir = reportFile.getParent().resolve("processed");
            Files.createDirectories(processedDir);
            // A report with the same name already in processed/ is overwritten.
            Files.move(reportFile, processedDir.resolve(reportFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[CrashLogger] Failed to archive processed crash report: " + e);
        }
    }
}
