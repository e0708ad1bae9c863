/*
 * Holds every CrashLogger setting as a public static field that other code reads directly, for
 * example the toast renderer reading toastDurationMs each time a toast is shown. Each field starts
 * at a built-in default. load() runs once with the pre-init event and replaces each field with the
 * value from CrashLogger.cfg. A key missing from the file is created with the field's current
 * value, so the defaults and the generated file always agree. Until load() runs, readers see only
 * the defaults.
 */
package com.ralnovel.handlers;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * Loads/exposes all CrashLogger settings from a Forge config file (config/CrashLogger.cfg).
 * <p>
 * The file is a plain Forge *.cfg key-value file organized into categories, e.g.:
 *
 * <pre>
 * # Backend
 * Backend {
 *   S:BackendBaseUrl=http://localhost:8080
 *   ...
 * }
 * </pre>
 */
public class CrashLoggerConfig {

	/**
	 * These strings are the section names in the file. Several sections reuse the key "Enabled",
	 * which stays separate only because each lookup is scoped by its category, so renaming a
	 * category string leaves old values behind and falls back to defaults.
	 */
	private static final String BACKEND_CATEGORY = "Backend";
	private static final String CLIENT_CATEGORY = "Client Behavior";
	private static final String SAMPLER_CATEGORY = "Server Sampler";
	private static final String AUDIT_CATEGORY = "Privileged Command Audit";
	private static final String ITEM_GRANT_CATEGORY = "Item Grant Audit";
	private static final String LOGIN_CATEGORY = "Login Tracking";
	private static final String DEATH_CATEGORY = "Death Tracking";

	// ---- Backend ----
	public static String backendBaseUrl = "http://localhost:8080";
	/**
	 * Besides being the values used before load(), each initializer is passed as the default to
	 * its lookup, so changing one here changes what a fresh config file gets.
	 */
	public static String apiKey = "changeme";
	public static String serverId = "default-server";
	public static int httpConnectTimeoutMs = 5000;
	public static int httpReadTimeoutMs = 5000;
	public static int httpRetries = 3;

	// ---- Client Behavior ----
	public static boolean enableCrashReporting = true;
	/** How long the "we're sorry" toast notification stays on screen, in milliseconds. */
	public static int toastDurationMs = 6000;

	// ---- Server Sampler ----
	public static boolean samplerEnabled = true;
	/**
	 * At the defaults, one report period of 10000 ms spans about 200 sampling rounds of 50 ms
	 * each.
	 */
	public static int samplerIntervalMs = 50;
	public static int samplerReportIntervalMs = 10000;
	public static int samplerMaxDepth = 14;
	public static int samplerMaxChildrenPerNode = 15;

	// ---- Privileged Command Audit ----
	public static boolean auditEnabled = true;
	/** Minimum op permission level (1-4) a command sender must have to have their command logged. */
	public static int auditOpLevel = 2;

	// ---- Item Grant Audit ----
	public static boolean itemGrantAuditEnabled = true;

	// ---- Login Tracking ----
	public static boolean loginTrackingEnabled = true;

	// ---- Death Tracking ----
	public static boolean deathTrackingEnabled = true;

	/**
	 * Must run before any reader relies on the fields. Each getString, getInt or getBoolean either
	 * returns the stored value or adds the key with the given default and comment.
	 */
	public static void load(FMLPreInitializationEvent event) {
		// The true flag keeps category names case-sensitive, so mixed-case names with spaces such
		// as "Client Behavior" are stored exactly as written.
		Configuration config = new Configuration(new File(event.getModConfigurationDirectory(), "CrashLogger.cfg"), "1.1", true);
		// Reading the existing file first is what lets stored values override the defaults in the
		// lookups below.
		config.load();

		// Backend
		config.addCustomCategoryComment(BACKEND_CATEGORY, "Settings for reporting crashes and load samples to the backend service.");
		backendBaseUrl = config.getString("BackendBaseUrl", BACKEND_CATEGORY, backendBaseUrl, "Base URL of the backend service (crash reports are posted to " +
				"<base>/api/v1/crashes, load snapshots to <base>/api/v1/load-snapshots).");
		apiKey = config.getString("ApiKey", BACKEND_CATEGORY, apiKey, "API key sent via X-Api-Key header when talking to the backend.");
		serverId = config.getString("ServerId", BACKEND_CATEGORY, serverId, "Identifier of this server instance, included in reports sent to the backend.");
		// Forge clamps out-of-range integers to the nearest bound, so a stored value of 100 reads
		// back as 500.
		httpConnectTimeoutMs = config.getInt("HttpConnectTimeoutMs", BACKEND_CATEGORY, httpConnectTimeoutMs, 500, 60000, "Connect timeout (ms) for backend HTTP requests.");
		httpReadTimeoutMs = config.getInt("HttpReadTimeoutMs", BACKEND_CATEGORY, httpReadTimeoutMs, 500, 60000, "Read timeout (ms) for backend HTTP requests.");
		httpRetries = config.getInt("HttpRetries", BACKEND_CATEGORY, httpRetries, 0, 10, "Number of retry attempts when sending a report to the backend fails.");

		// Client Behavior
		config.addCustomCategoryComment(CLIENT_CATEGORY, "Settings for client-side crash reporting behavior.");
		enableCrashReporting = config.getBoolean("EnableCrashReporting", CLIENT_CATEGORY, enableCrashReporting, "Master switch for watching crash-reports/ and " +
				"sending new crash reports to the server.");
		// The lower bound of 1000 leaves room for the renderer's 400 ms fade-in and 400 ms
		// fade-out. At 1000 ms the toast is fully opaque for only about 200 ms.
		toastDurationMs = config.getInt("ToastDurationMs", CLIENT_CATEGORY, toastDurationMs, 1000, 60000, "How long (ms) the 'sorry for the crash' toast notification stays visible.");

		// Server Sampler
		config.addCustomCategoryComment(SAMPLER_CATEGORY, "Settings for the server-side performance sampler (Spark-style profiler).");
		samplerEnabled = config.getBoolean("Enabled", SAMPLER_CATEGORY, samplerEnabled, "Master switch for the server load sampler/reporter.");
		// Lower values take more snapshots per report, which gives finer data at more cost.
		samplerIntervalMs = config.getInt("SampleIntervalMs", SAMPLER_CATEGORY, samplerIntervalMs, 10, 1000, "How often (ms) to snapshot all server thread stacks. Lower = more accurate but more overhead.");
		samplerReportIntervalMs = config.getInt("ReportIntervalMs", SAMPLER_CATEGORY, samplerReportIntervalMs, 1000, 120000, "How often (ms) to aggregate accumulated samples and send a snapshot to the backend.");
		samplerMaxDepth = config.getInt("MaxTreeDepth", SAMPLER_CATEGORY, samplerMaxDepth, 2, 64, "Maximum call-tree depth included in reported snapshots.");
		samplerMaxChildrenPerNode = config.getInt("MaxChildrenPerNode", SAMPLER_CATEGORY, samplerMaxChildrenPerNode, 1, 64, "Maximum number of child call-tree branches kept per node (top N by sample count).");

		// Privileged Command Audit
		config.addCustomCategoryComment(AUDIT_CATEGORY, "Settings for logging commands run by privileged (opped) players.");
		auditEnabled = config.getBoolean("Enabled", AUDIT_CATEGORY, auditEnabled, "Master switch for privileged command auditing.");
		// The range 1 to 4 matches the op permission levels, and values outside it are clamped.
		auditOpLevel = config.getInt("OpLevel", AUDIT_CATEGORY, auditOpLevel, 1, 4, "Minimum op permission level (1-4) a command sender must have for their commands to be logged.");

		// Item Grant Audit
		config.addCustomCategoryComment(ITEM_GRANT_CATEGORY, "Settings for logging item grants, both via the /give command and via the creative inventory (detected by polling for inventory increases, since Forge 1.7.10 has no event for the latter).");
		itemGrantAuditEnabled = config.getBoolean("Enabled", ITEM_GRANT_CATEGORY, itemGrantAuditEnabled, "Master switch for item grant auditing.");

		// Login Tracking
		config.addCustomCategoryComment(LOGIN_CATEGORY, "Settings for logging player logins (IP + geolocation).");
		loginTrackingEnabled = config.getBoolean("Enabled", LOGIN_CATEGORY, loginTrackingEnabled, "Master switch for login/IP tracking.");

		// Death Tracking
		config.addCustomCategoryComment(DEATH_CATEGORY, "Settings for logging player deaths (with everything that dropped) and returning items from the admin panel.");
		deathTrackingEnabled = config.getBoolean("Enabled", DEATH_CATEGORY, deathTrackingEnabled, "Master switch for death logging and the item-return poller.");

		// Saving writes back every key that was missing along with the category comments, so the
		// first run produces a complete, documented file.
		config.save();
	}
}
