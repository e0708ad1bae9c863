package com.ralnovel.client;

/**
 * Installs a global default {@link Thread.UncaughtExceptionHandler} that sends a quick crash
 * report through {@link CrashHook#reportQuickCrash} and then hands the exception on to the
 * handler that was installed before.
 */
public final class UncaughtCrashHandler {

    /**
     * Read and written only inside the synchronized install().
     */
    private static boolean installed = false;

    private UncaughtCrashHandler() {}

    public static synchronized void install() {
        if (installed) return;
        installed = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        System.out.println("[CrashLogger] UncaughtCrashHandler installed (previous handler: " + previous + ").");

        Thread.setDefaultUncaughtExceptionHandler((thread, cause) -> {
            System.out.println("[CrashLogger] UncaughtExceptionHandler fired on thread '" + thread.getName() + "': " + cause);

            // A failure here must not stop the previous handler below from running.
            try {
                // Runs on the crashing thread and sends before the previous handler gets the
                // exception.
                CrashHook.reportQuickCrash(thread, cause);
            } catch (Throwable t) {
                System.err.println("[CrashLogger] Uncaught-exception hook itself failed: " + t);
            }

            // Always hand off to whatever handler was installed before us.
            if (previous != null) {
                // With no previous handler, the log line above is the only other output.
                previous.uncaughtException(thread, cause);
            }
        });
    }
}
