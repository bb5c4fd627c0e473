/*
 * Holds a text style as a point size and a bold flag; titles are bold at a size the caller gives,
 * and body text is size 11 and not bold.
 */
package cn.torlezo.util.word;

/**
 * 文字的字号与粗细
 */
public class Font {
	final int size;
	final boolean bold;

	private Font(int size, boolean bold) {
		this.size = size;
		this.bold = bold;
	}

	public static Font getFontTitle(int size) {
		return new Font(size, true);
	}

	public static Font getFontText() {
		return new Font(11, false);
	}
}
