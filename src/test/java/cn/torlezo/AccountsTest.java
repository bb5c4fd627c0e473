/*
 * Drives the account endpoints through the api helper inherited from ServerTestBase and checks the
 * answer codes, the rows written and the read cache. Each test registers a fresh user code built
 * from a UUID, so tests do not collide. The SMS tests read the last line of a local log file that
 * is expected to hold one outgoing message per line, as mobile, tab, text. The last test calls the
 * Util string and password-masking helpers directly.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.torlezo.service.Util;
import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSONObject;
import com.qiniu.util.Auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * 注册、登录、退出、重置密码、短信验证码、短信、七牛令牌
 */
public class AccountsTest extends ServerTestBase {
	/**
	 * The path is relative to the working directory. Each line is expected to be a mobile number,
	 * a tab and the message text, with the newest line last.
	 */
	private static final Path SMS_LOG = Paths.get(".run/sms.log");

	private String register(String password) throws Exception {
		// The letter u plus the first 10 UUID characters gives an 11-character code. The company
		// id is C_ plus that code, so the company row inserted later matches it.
		String user = "u" + SyConstant.getUUID().substring(0, 10);
		JSONObject answer = api("SYSUSER", "REGISTER", "USERCODE", user, "PASSWORD", password, "COMPANYID", "C_" + user);
		assertEquals("0", answer.getString("CODE"));
		return user;
	}

	@Test
	public void registerThenLoginAnswersTokenUserAndItsLists() throws Exception {
		String user = register("secret");
		// Company, person and role rows go straight into the database so that login has one entry
		// for each of its SYSCOMPANY, SYSPERSON and SYSROLE lists.
		baseDao.getJdbcTemplate("").update("insert into SYS_COMPANY(ID, COMPANYID, COMPANYNAME) values (?, ?, '公司')",
				SyConstant.getUUID(), "C_" + user);
		baseDao.getJdbcTemplate("").update("insert into SYS_PERSON(ID, USERCODE, PERSONNAME) values (?, ?, '张三')",
				SyConstant.getUUID(), user);
		baseDao.getJdbcTemplate("").update("insert into SYS_ROLEUSER(ID, ROLEID, USERID) values (?, 'ADMIN', ?)",
				SyConstant.getUUID(), user);
		// Registering the same code again is refused with 40006, and the stored password is still
		// the masked form of the first one.
		assertEquals("40006", api("SYSUSER", "REGISTER", "USERCODE", user, "PASSWORD", "x").getString("CODE"));
		assertEquals(Util.passwordString("secret"), baseDao.getJdbcTemplate("")
				.queryForObject("select PASSWORD from SYS_USER where USERCODE=?", String.class, user));

		JSONObject answer = api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "secret");
		// Login returns the user row without its password. The token is recorded both in
		// SYS_SESSION and as a read-cache key whose value contains the user code.
		String token = answer.getString("TOKEN");
		JSONObject data = answer.getJSONObject("DATA");
		assertEquals(user, data.getString("USERCODE"));
		assertNull(data.get("PASSWORD"));
		assertEquals("公司", data.getJSONArray("SYSCOMPANY").getJSONObject(0).getString("COMPANYNAME"));
		assertEquals("张三", data.getJSONArray("SYSPERSON").getJSONObject(0).getString("PERSONNAME"));
		assertEquals("ADMIN", data.getJSONArray("SYSROLE").getJSONObject(0).getString("ROLEID"));
		assertEquals(1, baseDao.getJdbcTemplate("")
				.queryForObject("select count(*) from SYS_SESSION where TOKEN=? and USERID=?", Long.class, token, user).intValue());
		assertTrue(baseDao.getReadCache().getStr(token).contains(user));
	}

	@Test
	public void loginRefusesAWrongPasswordOrUnknownUser() throws Exception {
		String user = register("right");
		JSONObject answer = api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "wrong");
		// 40008 means a wrong password, with no token issued; 40007 means an unknown user code.
		assertEquals("40008", answer.getString("CODE"));
		assertNull(answer.get("TOKEN"));
		assertEquals("40007", api("SYSUSER", "LOGIN", "USERCODE", user + "x", "PASSWORD", "right").getString("CODE"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String user = register("pw");
		String token = api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "pw").getString("TOKEN");
		assertEquals(user, ((java.util.Map) baseService().getUserInfo(baseDao, null, new cn.torlezo.model.DynaBean()
				.set("TOKEN", token))).get("USERCODE"));
		// A token with a quote appended resolves to no user rather than raising an error. After
		// LOGOUT, both the session lookup and the cache entry for the token are gone.
		assertNull(baseService().getUserInfo(baseDao, null, new cn.torlezo.model.DynaBean().set("TOKEN", token + "'")));
		api("SYSUSER", "LOGOUT", "TOKEN", token);
		assertNull(baseService().getUserInfo(baseDao, null, new cn.torlezo.model.DynaBean().set("TOKEN", token)));
		assertNull(baseDao.getReadCache().getStr(token));
	}

	@Test
	public void userBeanByTokenCarriesItsAccount() throws Exception {
		String code = SyConstant.getUUID();
		// One UUID fills every id column of the user, product-user and account rows, so the token
		// t plus the UUID leads to the account named acc, attached as CACCOUNT.
		baseDao.getJdbcTemplate("").update("insert into D_USER(ID, CODE, NAME, ACCOUNTID) values (?, ?, 'd', ?)", code, code, code);
		baseDao.getJdbcTemplate("").update("insert into SYS_PRODUCTUSER(ID, USERID, TOKEN) values (?, ?, ?)", code, code, "t" + code);
		baseDao.getJdbcTemplate("").update("insert into C_ACCOUNT(ID, ACCOUNTID, ACCOUNTNAME) values (?, ?, 'acc')", code, code);
		cn.torlezo.model.DynaBean user = baseService().getUserBeanByToken("", "t" + code);
		assertEquals("acc", ((cn.torlezo.model.DynaBean) user.get("CACCOUNT")).getStr("ACCOUNTNAME"));
		// An unknown token, or one containing a quote, yields null from both the two-argument and
		// the one-argument lookup.
		assertNull(baseService().getUserBeanByToken("", "none"));
		assertNull(baseService().getUserBeanByToken("", "t'" + code));
		assertNull(baseService().getUserBeanByToken("t'" + code));
	}

	private cn.torlezo.service.BaseService baseService() {
		return (cn.torlezo.service.BaseService) context.getBean("baseService");
	}

	@Test
	public void resetpwdThenLoginWithTheNewPassword() throws Exception {
		String user = register("old");
		// RESETPWD replaces the password outright, so the old one now fails with 40008; an unknown
		// user gives 40007.
		assertEquals("0", api("SYSUSER", "RESETPWD", "USERCODE", user, "PASSWORD", "new").getString("CODE"));
		assertEquals("40008", api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "old").getString("CODE"));
		assertEquals("0", api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "new").getString("CODE"));
		assertEquals("40007", api("SYSUSER", "RESETPWD", "USERCODE", user + "x", "PASSWORD", "n").getString("CODE"));
	}

	private String lastSms() throws Exception {
		// Returns the last line of the whole log; an empty log makes the get throw
		// IndexOutOfBoundsException.
		List<String> lines = Files.readAllLines(SMS_LOG, StandardCharsets.UTF_8);
		return lines.get(lines.size() - 1);
	}

	@Test
	public void telsmsSendsAFourDigitCodeThatChecksmsAccepts() throws Exception {
		// 139 plus the first eight digits of nanoTime gives an 11-digit mobile number that varies
		// between runs.
		String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		assertEquals("0", api("SYSSMS", "TELSMS", "MOBILEPHONE", mobile).getString("CODE"));
		String line = lastSms();
		assertTrue(line, line.matches(mobile + "\t\\d{4},为您的注册码.*"));
		// The four code digits follow the 11-digit mobile and the tab, at string indices 12
		// through 15.
		String code = line.substring(mobile.length() + 1, mobile.length() + 5);
		assertEquals("0", api("SYSSMS", "CHECKSMS", "MOBILEPHONE", mobile, "SMSCODE", code).getString("CODE"));
		// Picks a code that must differ from the real one, so CHECKSMS answers 40010. A five-digit
		// number is refused by TELSMS with 40009.
		String other = code.equals("0000") ? "0001" : "0000";
		assertEquals("40010", api("SYSSMS", "CHECKSMS", "MOBILEPHONE", mobile, "SMSCODE", other).getString("CODE"));
		assertEquals("40009", api("SYSSMS", "TELSMS", "MOBILEPHONE", "12345").getString("CODE"));
	}

	@Test
	public void sendmsgPostsTheMessageToTheGateway() throws Exception {
		String message = "hello " + SyConstant.getUUID();
		// SENDMSG must leave exactly the mobile, a tab and the message as the log's last line.
		api("SYSSMS", "SENDMSG", "MOBILEPHONE", "13800000000", "MESSAGE", message);
		assertEquals("13800000000\t" + message, lastSms());
	}

	@Test
	public void qntokenIsTheSdkUploadTokenOfTheParamKeys() throws Exception {
		String token = api("SYSPARAM", "QNTOKEN").getJSONObject("DATA").getString("uptoken");
		// The upload token has the form accessKey:signature:policy. Re-signing the policy with the
		// qiniu Auth SDK and the local key pair must reproduce the token, and the URL-safe Base64
		// policy must name the local bucket as its scope.
		assertTrue(token.startsWith("local-access-key:"));
		String policy = token.substring(token.lastIndexOf(':') + 1);
		assertEquals(token, Auth.create("local-access-key", "local-secret-key").sign(policy) + ":" + policy);
		assertTrue(new String(java.util.Base64.getUrlDecoder().decode(policy), StandardCharsets.UTF_8)
				.contains("\"scope\":\"local-bucket\""));
	}

	@Test
	public void utilStringRules() {
		// passwordString is expected to add three underscores and turn each character into four,
		// so Ab1 becomes 3 + 3*4 = 15 characters. null gives only the prefix, and unPasswordString
		// returns unmasked text unchanged.
		String masked = Util.passwordString("Ab1");
		assertTrue(masked.startsWith("___"));
		assertEquals(3 + 3 * 4, masked.length());
		assertNotEquals(Util.passwordString("Ab2"), masked);
		assertEquals("Ab1", Util.unPasswordString(masked));
		assertEquals("plain", Util.unPasswordString("plain"));
		assertEquals("___", Util.passwordString(null));
		// isNull treats the text null in any case, empty and null alike. toFirstUpcase lowercases
		// the rest while toFirstOnlyUpcase keeps it, and getBoolean reads yes as true and n as
		// false.
		assertTrue(Util.isNull("null") && Util.isNull("") && Util.isNull(null));
		assertFalse(Util.isNotNull("NULL"));
		assertEquals("Abc", Util.toFirstUpcase("aBC"));
		assertEquals("ABC", Util.toFirstOnlyUpcase("aBC"));
		assertTrue(Util.getBoolean("yes") && !Util.getBoolean("n"));
	}
}
