/*
 * Lays out one to four pictures as a chat album and draws it. album reads the chat width, scale
 * and line spacing from the game, puts the pictures into rows of one or two, and sizes each row so
 * its cells' aspect ratios fill the width. It then stretches the layout vertically to a whole
 * number of chat lines. drawAlbum draws each stored cell according to its image's load state.
 */
package com.evletor.ingamemessenger.client;

import java.util.ArrayList;
import java.util.List;

/** Album composition and drawing. */
final class ChatAlbums {
	private ChatAlbums() {
	}

	static final int ALBUM_PAD = 3;

	record Pic(String ref, int w, int h) {
	}

	record AlbumInfo(List<Pic> pics, String caption, int width, int height, int lines, List<int[]> cells) {
	}

	/**
	 * Composes an album: aspect-aware cells in rows of at most two, with
	 * {@code width} shrunk once when the collage got taller than the cap.
	 * Height snaps to whole chat lines so following messages stay put.
	 */
	static AlbumInfo album(List<Pic> pics, String caption) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		net.minecraft.client.gui.components.ChatComponent chat = mc.gui.hud.getChat();
		// A 9-pixel text line scaled by spacing plus one: spacing 0 gives 9, spacing 0.5 gives 13.
		int lineH = (int) (9 * (mc.options.chatLineSpacing().get() + 1));
		// Converts to unscaled units. The 0.1 floor keeps a zero scale from dividing by zero.
		int chatW = (int) (Compat.chatWidth(chat) / Math.max(0.1, Compat.chatScale(chat)));
		// The width is capped at 150 and leaves room for the avatar and margins.
		float w = Math.min(chatW - Faces.AV - 6 - 12, 150);
		float maxH = 160f;
		// One picture gives [0], two give [0,1], three give [0] then [1,2], and four or more give
		// [0,1] then [2,3].
		int[][] rows = pics.size() <= 2
				? new int[][]{pics.size() == 1 ? new int[]{0} : new int[]{0, 1}}
				: pics.size() == 3 ? new int[][]{{0}, {1, 2}}
				: new int[][]{{0, 1}, {2, 3}};
		int gap = 2;
		List<int[]> cells = new ArrayList<>();
		int height = 0;
		for (int pass = 0; pass < 2; pass++) {
			cells.clear();
			float y = 0;
			for (int r = 0; r < rows.length; r++) {
				float sum = 0;
				for (int i : rows[r])
					sum += shape(pics.get(i));
				// The row height makes the cell widths (height × shape) plus the gaps add up to w.
				// For example, with w 150 and shapes 1 and 2, rh is 148/3, about 49.3.
				float rh = (w - gap * (rows[r].length - 1)) / sum;
				float x = 0;
				for (int k = 0; k < rows[r].length; k++) {
					Pic pc = pics.get(rows[r][k]);
					// The last cell takes the remaining width, so rounding never leaves a ragged
					// right edge. In the example above the cells are 49 and 150 − 51 = 99.
					int cw = k == rows[r].length - 1 ? Math.round(w - x) : Math.round(rh * shape(pc));
					cells.add(new int[]{Math.round(x), Math.round(y), cw, Math.round(rh)});
					x += cw + gap;
				}
				y += rh + (r < rows.length - 1 ? gap : 0);
			}
			height = Math.round(y);
			if (height <= maxH || pass == 1)
				break;
			// Shrinks the width in proportion and tries once more: a height of 200 gives w = 150 ×
			// 160 / 200 = 120. The second pass is accepted whatever its height.
			w = w * maxH / height;
		}
		// At least two lines. With a height of 100 and a line height of 9, lines = 11 and fit = 10
		// × 9 + 9 = 99.
		int lines = Math.max(2, Math.round((float) height / lineH));
		int fit = (lines - 1) * lineH + 9;
		// The 1 floor guards against a zero height.
		float k = (float) fit / Math.max(1, height);
		List<int[]> fitted = new ArrayList<>();
		for (int[] c : cells) {
			// Rounding both edges, rather than the height, keeps neighbouring cells' shared edges
			// on the same pixel. Each cell keeps at least 1 pixel.
			int y0 = Math.round(c[1] * k), y1 = Math.round((c[1] + c[3]) * k);
			fitted.add(new int[]{c[0], y0, c[2], Math.max(1, y1 - y0)});
		}
		return new AlbumInfo(List.copyOf(pics), caption == null ? "" : caption.strip(),
				Math.round(w), fit, lines, List.copyOf(fitted));
	}

	private static float shape(Pic p) {
		// The aspect ratio is clamped to between 0.5 and 2.5, so one very wide or tall picture
		// cannot squeeze the others in its row.
		return Math.max(0.5f, Math.min(2.5f, (float) p.w() / p.h()));
	}

	/** Draws each cell: a placeholder when the picture failed or is still
	 * loading, otherwise the rounded picture. */
	static void drawAlbum(net.minecraft.client.gui.GuiGraphicsExtractor g, AlbumInfo ai, String who,
			int x, int y, float a) {
		// Bounded by both lists, so a mismatch between pictures and cells cannot overrun either
		// one.
		for (int i = 0; i < ai.pics().size() && i < ai.cells().size(); i++) {
			Pic pc = ai.pics().get(i);
			int[] c = ai.cells().get(i);
			int cx = x + c[0], cy = y + c[1];
			Library.Sticker st = Library.image(pc.ref(), pc.w(), pc.h());
			if (Library.failed(st)) {
				Panel.round(g, cx, cy, c[2], c[3], 6,
						(int) (a * 192) << 24 | 0x12151c);
				ChatDates.small(g, net.minecraft.network.chat.Component.translatable("ingamemessenger.image.gone").getString(),
						cx + 6, cy + c[3] / 2f - 3, (int) (a * 192) << 24 | 0x8e95a6);
			} else if (!Library.ready(st)) {
				Panel.round(g, cx, cy, c[2], c[3], 6,
						(int) (a * 192) << 24 | 0x12151c);
				// Three pulsing dots while the picture loads.
				int ph = (int) ((System.currentTimeMillis() / 300) % 3);
				int mx = cx + c[2] / 2, my = cy + c[3] / 2;
				for (int d = 0; d < 3; d++)
					Panel.round(g, mx - 9 + d * 7, my - 2, 4, 4, 2,
							(int) (a * (d == ph ? 240 : 96)) << 24 | 0xc8ccd8);
			} else {
				Library.drawRounded(g, st, cx, cy, c[2], c[3], 6, a, true);
			}
			// Called for every cell, whatever the image's load state.
			ChatUi.picture(st, who, cx, cy, c[2], c[3]);
		}
	}
}
