/*
 * Wraps a POI XWPFDocument that DocumentBuilder writes into through the package-level field, then
 * saves it to a file and closes it.
 */
package cn.torlezo.util.word;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Word文档(POI写出)
 */
public class Document {
	final XWPFDocument document = new XWPFDocument();

	public void saveAs(String path) throws Exception {
		// The stream closes even if the write fails; the document itself stays open until close.
		try (OutputStream out = new FileOutputStream(path)) {
			document.write(out);
		}
	}

	public void close() throws Exception {
		document.close();
	}

	/**
	 * POI不占用外部组件,没有需要释放的
	 */
	public void releaseCom() {
	}
}
