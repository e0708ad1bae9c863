package com.ralnovel.client.gui;

import com.ralnovel.handlers.CrashLoggerConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.StatCollector;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

/**
 * Renders the "we're sorry about the crash" toast in the top-right corner of the screen.
 * The toast fades in, stays for {@link CrashLoggerConfig#toastDurationMs}, and fades out.
 *
 * <p>The fade value is computed from wall-clock {@code System.currentTimeMillis()}, so the fade is smooth regardless of the frame rate.
 */
public class CrashToastRenderer {

	/**
	 * With the 6000 ms default duration, alpha ramps up over the first 400 ms, holds at 1, then
	 * ramps down over the last 400 ms.
	 */
	private static final int FADE_MS = 400;
	private static final int MIN_WIDTH = 180;
	private static final int PADDING = 6;
	private static final int LINE_HEIGHT = 10;

	/**
	 * -1 in showUntil means no toast. The fields are static, so every renderer instance draws the
	 * same single toast and showToast() needs no instance.
	 */
	private static long showUntil = -1L;
	private static long shownAt = -1L;

	/** Call this to show the toast. Resets any currently-visible toast's timer. */
	public static void showToast() {
		shownAt = System.currentTimeMillis();
		showUntil = shownAt + CrashLoggerConfig.toastDurationMs;
	}

	@SubscribeEvent
	public void onRenderOverlay(RenderGameOverlayEvent.Post event) {
		// Only draw once per frame, on the ALL type, so we don't get drawn multiple times by sub-events.
		if (event.type != RenderGameOverlayEvent.ElementType.ALL)
			return;
		if (showUntil < 0)
			return;
		long now = System.currentTimeMillis();
		// Once past the end time the sentinel is restored, so later frames leave at the cheaper
		// check above.
		if (now > showUntil) {
			showUntil = -1;
			return;
		}
		// Alpha is exactly 0 at shownAt, so the first frame after showToast() may draw nothing.
		float alpha = computeAlpha(now);
		if (alpha <= 0)
			return;

		Minecraft mc = Minecraft.func_71410_x();
		FontRenderer font = mc.field_71466_p;
		ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);

		String title = StatCollector.func_74838_a("crashlogger.notify.title");
		String line1 = StatCollector.func_74838_a("crashlogger.notify.line1");
		String line2 = StatCollector.func_74838_a("crashlogger.notify.line2");

		int textWidth = Math.max(font.func_78256_a(title), Math.max(font.func_78256_a(line1), font.func_78256_a(line2)));
		// For example, a widest line of 200 px gives a width of 212. The height is always 12 + 30
		// = 42, and the box sits 8 px in from the right and top edges.
		int width = Math.max(MIN_WIDTH, textWidth + PADDING * 2);
		int height = PADDING * 2 + LINE_HEIGHT * 3;
		int x = res.func_78326_a() - width - 8;
		int y = 8;

		// The background tops out at 200 of 255 in the high byte, so it stays partly see-through
		// even at full alpha. At alpha 0.5 the top byte is 100.
		int bgAlpha = ((int) (alpha * 200) << 24);
		int background = bgAlpha | 0x101010;
		int border = ((int) (alpha * 255) << 24) | 0xAA2222;

		drawRect(x, y, x + width, y + height, background);
		drawRect(x, y, x + width, y + 1, border);
		drawRect(x, y + height - 1, x + width, y + height, border);

		int textColor = ((int) (alpha * 255) << 24) | 0xFFFFFF;
		font.func_78276_b(title, x + PADDING, y + PADDING, (int) (alpha * 255) << 24 | 0xFF5555);
		font.func_78276_b(line1, x + PADDING, y + PADDING + LINE_HEIGHT, textColor);
		font.func_78276_b(line2, x + PADDING, y + PADDING + LINE_HEIGHT * 2, textColor);
	}

	/**
	 * The ramp is linear: 200 ms after showing gives 0.5, and 100 ms before showUntil gives 0.25.
	 */
	private static float computeAlpha(long now) {
		long sinceShown = now - shownAt;
		long untilHidden = showUntil - now;
		if (sinceShown < FADE_MS)
			return sinceShown / (float) FADE_MS;
		if (untilHidden < FADE_MS)
			return untilHidden / (float) FADE_MS;
		return 1F;
	}

	private static void drawRect(int left, int top, int right, int bottom, int color) {
		Gui.func_73734_a(left, top, right, bottom, color);
	}
}
