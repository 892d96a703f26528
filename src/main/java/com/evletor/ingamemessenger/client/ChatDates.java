package com.evletor.ingamemessenger.client;

/** Timezone resolution and clock/date text. */
final class ChatDates {
	private static java.time.ZoneId zone;
	static final int TIME_GAP = 6;

	private ChatDates() {
	}

	/**
	 * The local timezone, resolved once: the system default unless it reports
	 * UTC, then the {@code user.timezone} property, then on Windows the
	 * registry zone mapped through the JRE's own table.
	 */
	static java.time.ZoneId zone() {
		if (zone == null)
			zone = findZone();
		return zone;
	}

	private static java.time.ZoneId findZone() {
		java.time.ZoneId def = java.time.ZoneId.systemDefault();
		// A non-UTC default is taken as is; UTC is treated as possibly unset.
		if (!def.normalized().equals(java.time.ZoneOffset.UTC))
			return def;
		try {
			String prop = System.getProperty("user.timezone", "");
			if (!prop.isBlank()) {
				java.time.ZoneId z = java.time.ZoneId.of(prop);
				if (!z.normalized().equals(java.time.ZoneOffset.UTC))
					return z;
			}
		} catch (RuntimeException ignored) {
		}
		// Still UTC; on Windows, ask the registry for the zone.
		if (!System.getProperty("os.name", "").startsWith("Windows"))
			return def;
		try {
			Process p = new ProcessBuilder("reg", "query",
					"HKLM\\SYSTEM\\CurrentControlSet\\Control\\TimeZoneInformation",
					"/v", "TimeZoneKeyName").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(),
					java.nio.charset.StandardCharsets.UTF_8);
			// Output is read fully before waiting; the wait is bounded to three seconds.
			p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
			java.util.regex.Matcher m = java.util.regex.Pattern
					.compile("TimeZoneKeyName\\s+REG_SZ\\s+(.+)").matcher(out);
			if (m.find()) {
				String win = m.group(1).strip();
				// The JRE's own Windows-to-IANA table
				String found = null;
				for (String line : java.nio.file.Files.readAllLines(
						java.nio.file.Path.of(System.getProperty("java.home"), "lib", "tzmappings"))) {
					String[] f = line.split(":");
					// The first mapping for the Windows name is kept unless a later entry has
					// region 001, which then wins.
					if (f.length >= 3 && f[0].equals(win)
							&& (found == null || f[1].equals("001")))
						found = f[2];
				}
				if (found != null)
					return java.time.ZoneId.of(found);
			}
		} catch (Exception ignored) {
		}
		return def;
	}

	/** Local day number, so date changes are a number compare. */
	static long dayOf(long ms) {
		return java.time.Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate().toEpochDay();
	}

	/**
	 * Today and yesterday get labels; other days use the game's language, with the year only
	 * outside the current year.
	 */
	private static String dateLabel(long day) {
		long today = java.time.LocalDate.now(zone()).toEpochDay();
		if (day == today)
			return net.minecraft.network.chat.Component.translatable("ingamemessenger.date.today").getString();
		if (day == today - 1)
			return net.minecraft.network.chat.Component.translatable("ingamemessenger.date.yesterday").getString();
		String lang = net.minecraft.client.Minecraft.getInstance()
				.getLanguageManager().getSelected(); // the game's selected language code
		// Game codes use underscores, language tags need hyphens.
		java.util.Locale locale = java.util.Locale.forLanguageTag(lang.replace('_', '-'));
		java.time.LocalDate date = java.time.LocalDate.ofEpochDay(day);
		String pattern = date.getYear() == java.time.LocalDate.now(zone()).getYear()
				? "d MMMM" : "d MMMM yyyy";
		return date.format(java.time.format.DateTimeFormatter.ofPattern(pattern, locale));
	}

	static void drawDate(net.minecraft.client.gui.GuiGraphicsExtractor g, long day, int y, int width, float a) {
		String label = dateLabel(day);
		// Seven pixels of padding on each side of the label.
		int w = timeWidth(label) + 14;
		int x = (width - w) / 2; // centred
		Panel.round(g, x, y, w, 11, 5,
				(int) (a * 176) << 24 | 0x161a23);
		small(g, label, x + 7, y + 3,
				(int) (a * 255) << 24 | 0xb8becc);
	}

	/** Timestamp column text: "HH:mm" for today, "dd.MM HH:mm" otherwise. */
	static String when(long ms) {
		// Both sides are compared in the resolved zone so the label matches the date separators.
		java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(ms).atZone(zone());
		return at.toLocalDate().equals(java.time.LocalDate.now(zone()))
				? at.format(HH_MM) : at.format(DAY_HH_MM);
	}

	private static final java.time.format.DateTimeFormatter HH_MM = java.time.format.DateTimeFormatter.ofPattern("HH:mm");
	private static final java.time.format.DateTimeFormatter DAY_HH_MM = java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm");

	static void small(net.minecraft.client.gui.GuiGraphicsExtractor g, String text, float x, float y, int color) {
		smallText(g, text, x, y, color);
	}

	/** On-screen width of a string at the corner-text scale. */
	static int timeWidth(String t) {
		return (int) Math.ceil(net.minecraft.client.Minecraft.getInstance().font.width(t) * Panel.smallScale());
	}

	/** A message's time in the dim corner colour. */
	static void drawTime(net.minecraft.client.gui.GuiGraphicsExtractor g, String time, float x, float y, float a) {
		small(g, time, x, y, (int) (a * 192) << 24 | 0x8e95a6);
	}

	/** Text at the corner scale. */
	static void smallText(net.minecraft.client.gui.GuiGraphicsExtractor g, String text, float x, float y, int color) {
		// The transform is pushed and popped so the scale does not leak into later drawing.
		Gfx.push(g);
		Gfx.move(g, x, y);
		float k = Panel.smallScale();
		Gfx.scale(g, k, k);
		Gfx.text(g, net.minecraft.client.Minecraft.getInstance().font, text, 0, 0, color, false);
		Gfx.pop(g);
	}
}
