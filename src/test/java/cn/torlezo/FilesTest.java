/*
 * Covers file upload, Excel export and import, and the generated interface document, sending
 * multipart and GET requests through the MockMvc of ServerTestBase. Uploads land under
 * target/webapp and get a SYS_FILE row. Exported rows are deleted and then imported back, so the
 * round trip checks both directions. The last test builds the document and reads its text with
 * POI.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 上传、Excel导出导入、接口文档
 */
public class FilesTest extends ServerTestBase {

	@Test
	public void uploadfileStoresTheFileAndItsRow() throws Exception {
		// The file is stored under upload/ plus the FILETYPE folder, relative to target/webapp,
		// and its saved bytes must equal the uploaded ones.
		JSONObject answer = call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/SYSFILE/1.0/UPLOADFILE")
				.file(new MockMultipartFile("file", "note.txt", "text/plain", "hello".getBytes())), "FILETYPE", "TXT");
		assertEquals("0", answer.getString("CODE"));
		String path = answer.getJSONObject("DATA").getString("FILEPATH");
		assertTrue(path.startsWith("upload/TXT/"));
		assertEquals("hello", new String(Files.readAllBytes(new File("target/webapp", path).toPath()), StandardCharsets.UTF_8));
		// 由容器的默认servlet提供
		assertEquals("default", mvc.perform(MockMvcRequestBuilders.get("/" + path)).andReturn().getResponse().getForwardedUrl());
		// RESIDS carries the new SYS_FILE row id, the same as the first entry of DATAS.
		assertEquals(answer.getString("RESIDS"), answer.getJSONArray("DATAS").getJSONObject(0).getString("ID"));
		assertEquals("note.txt", baseDao.getJdbcTemplate("").queryForObject("select FILENAME from SYS_FILE where ID=?",
				String.class, answer.getString("RESIDS")));
	}

	@Test
	public void uploadfileRefusesAFileTypeOutsideTheList() throws Exception {
		JSONObject answer = call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/SYSFILE/1.0/UPLOADFILE")
				.file(new MockMultipartFile("file", "a.exe", "application/octet-stream", new byte[] { 1 })), "FILETYPE", "EXE");
		// An EXE file type is refused with 9001008, and the answer has no DATAS list.
		assertEquals("9001008", answer.getString("CODE"));
		assertTrue(answer.getString("MSG").startsWith("文件类型不正确"));
		assertFalse(answer.containsKey("DATAS"));
	}

	@Test
	public void uploadWithoutAFileIsRefused() throws Exception {
		// UPLOAD without a file part answers 40011. With one, it reports the byte size, 2 here.
		assertEquals("40011", call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/SYSFILE/1.0/UPLOAD")).getString("CODE"));
		JSONObject answer = call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/SYSFILE/1.0/UPLOAD")
				.file(new MockMultipartFile("file", "a.png", "image/png", new byte[] { 1, 2 })));
		assertEquals(2, answer.getJSONObject("DATA").getIntValue("FILESIZE"));
	}

	@Test
	public void exportThenImportRoundTripsTheRows() throws Exception {
		String prefix = SyConstant.getUUID().substring(0, 10);
		api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + prefix + "1\",\"NAME\":\"甲\",\"AMOUNT\":12},"
				+ "{\"CODE\":\"" + prefix + "2\",\"NAME\":\"乙\",\"AMOUNT\":3}]");
		byte[] xls = mvc.perform(MockMvcRequestBuilders.get("/api/SYSTEM/TESTMAIN/1.0/EXPORTEXCEL")
				.param("AID", "TESTMAIN").param("WHERE", "CODE like '" + prefix + "%'")).andReturn().getResponse()
				.getContentAsByteArray();
		// The rows are deleted in between, so the import must recreate them from the sheet alone.
		baseDao.getJdbcTemplate("").update("delete from T_MAIN where CODE like ?", prefix + "%");

		JSONObject answer = call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/TESTMAIN/1.0/IMPORTEXCEL")
				.file(new MockMultipartFile("file", "t.xls", "application/vnd.ms-excel", xls)), "AID", "TESTMAIN");
		assertEquals(2, answer.getJSONArray("DATA").size());
		assertEquals(1, baseDao.getJdbcTemplate("").queryForObject(
				"select count(*) from T_MAIN where CODE=? and NAME='甲' and AMOUNT=12", Long.class, prefix + "1").intValue());
		assertEquals(1, baseDao.getJdbcTemplate("").queryForObject(
				"select count(*) from T_MAIN where CODE=? and NAME='乙' and AMOUNT=3", Long.class, prefix + "2").intValue());

		answer = call(MockMvcRequestBuilders.fileUpload("/api/SYSTEM/TESTMAIN/1.0/IMPORTEXCEL")
				.file(new MockMultipartFile("file", "t.xls", "application/vnd.ms-excel", "not excel".getBytes())), "AID", "TESTMAIN");
		// Bytes that are not a workbook make the import fail with 40005.
		assertEquals("40005", answer.getString("CODE"));
	}

	@Test
	public void exportBySqlKeyTakesAValueWithAQuote() throws Exception {
		// The code carries a single quote, and the exported sheet must hold it unchanged in row
		// index 1, cell index 1.
		String code = SyConstant.getUUID().substring(0, 8) + "'x";
		api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + code + "\",\"NAME\":\"quote\"}]");
		byte[] xls = mvc.perform(MockMvcRequestBuilders.get("/api/SYSTEM/TESTMAIN/1.0/EXPORTEXCEL").param("AID", "TESTMAIN")
				.param("SQLKEY", "{\"KEY\":\"TESTMAIN_BYCODE\",\"VALUE\":[{\"PARAMKEY\":\"CODE\",\"PARAMVALUE\":\"" + code + "\"}]}"))
				.andReturn().getResponse().getContentAsByteArray();
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			assertEquals(code, book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	public void createdcmtWritesEachInterfaceWithItsParameters() throws Exception {
		// CREATEDCMT for MAINAPPID P_SYSTEM writes 接口文档.doc into the temp folder under the webapp
		// root, which XWPFDocument reads as an OOXML Word file.
		call(MockMvcRequestBuilders.get("/app/execute"), "P_APPID", "SYSMENU", "P_ACTION", "CREATEDCMT", "MAINAPPID",
				"P_SYSTEM");
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(context.getServletContext().getRealPath("/") + File.separator + "temp" + File.separator + "接口文档.doc"));
				XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
			String text = extractor.getText();
			assertTrue(text.contains("示例列表"));
			// Each field line is numbered with its code and name, and the sample URL carries the
			// /server prefix and the action.
			assertTrue(text.contains("1.CODE：编码"));
			assertTrue(text.contains("/server/api/SYSTEM/TESTMAIN/1.0/LISTINFO?"));
			assertTrue(text.contains("字段名称取自列注释"));
		}
	}
}
