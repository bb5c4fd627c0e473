/*
 * Writes text runs into a current paragraph that is created on first use and ended by insertln.
 * Text and formatting go to that paragraph until insertln clears it, and the next call then starts
 * a new one.
 */
package cn.torlezo.util.word;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * 向文档当前段落写入文字,insertln 结束当前段落
 */
public class DocumentBuilder {
	private final Document document;
	private XWPFParagraph paragraph;

	public DocumentBuilder(Document document) {
		this.document = document;
	}

	private XWPFParagraph paragraph() {
		if (paragraph == null) {
			paragraph = document.document.createParagraph();
		}
		return paragraph;
	}

	public void insert(String text) {
		// Text without a font uses Font.getFontText().
		insert(text, Font.getFontText());
	}

	public void insert(String text, Font font) {
		XWPFRun run = paragraph().createRun();
		run.setText(text);
		run.setFontSize(font.size);
		run.setBold(font.bold);
	}

	public void insertln() {
		// Calling paragraph() first means a bare insertln still adds an empty paragraph, giving a
		// blank line.
		paragraph();
		paragraph = null;
	}

	public void insertln(String text) {
		insertln(text, Font.getFontText());
	}

	public void insertln(String text, Font font) {
		insert(text, font);
		insertln();
	}

	/**
	 * 当前段落的对齐方式(0左、1居中、2右)与首行缩进(字符数)
	 */
	public void setParaFormat(int alignment, int indent) {
		// Any value other than 1 or 2 gives left alignment; this formats the current paragraph, or
		// a new one right after insertln.
		paragraph().setAlignment(alignment == 1 ? ParagraphAlignment.CENTER
				: alignment == 2 ? ParagraphAlignment.RIGHT : ParagraphAlignment.LEFT);
		// The indent is multiplied by 210 before POI stores it in twentieths of a point, so indent
		// 2 gives 420, which is 21 pt.
		paragraph().setIndentationFirstLine(indent * 210);
	}
}
