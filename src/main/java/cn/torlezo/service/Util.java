/*
 * Static string helpers that keep no per-call state: blank checks, case changes, lookups that map
 * Java class names, a fixed set of type labels and Oracle or SQL Server column types onto one
 * another, field-id trimming, flag parsing and directory creation. Two reversible encodings come
 * in pairs. secret and desecret turn each character into two substituted hex digits.
 * passwordString and unPasswordString XOR characters with a repeating mask into four-digit hex
 * groups. Each encoder's output is meant to be read back only by its partner.
 */
package cn.torlezo.service;

import java.io.File;

import org.apache.log4j.Logger;

public class Util {
	private static Logger log = Logger.getLogger(Util.class);
	/**
	 * Cyclic XOR mask shared by passwordString and unPasswordString; both walk it from index 0, so
	 * changing it makes strings encoded earlier unreadable.
	 */
	private static final int PasswordMaskArray[] = {
        1, 2, 3, 4, 5, 6, 7, 8
    };
    public Util() {
    }
    
    /**
     * True for null, the empty string, or the text "null" in any case; whitespace is not trimmed,
     * so " " counts as present.
     */
    public static boolean isNull(String nullStr) {
        if(nullStr!=null&&!nullStr.equals("")&&!nullStr.toLowerCase().equals("null")&&nullStr.length()>0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Exact complement of isNull, e.g. "NULL" gives false.
     */
    public static boolean isNotNull(String nullStr) {
        if(nullStr != null && nullStr.length() > 0 && !nullStr.toLowerCase().equals("null"))
            return true;
        else
            return false;
    }
    
    /*按IBS类型转换字符大小写*/
    public static String toIBSType(String ibstype,String value)
    {
    	// Blank values (per isNull) become "" rather than null; otherwise the value is always
    	// trimmed, and the fixed labels below choose whether it is also upper- or lower-cased,
    	// with unknown labels only trimmed.
    	if(Util.isNull(value)) return "";
        if (isNull(ibstype)) return value.trim();
        if (ibstype.equals("锟斤拷通锟街凤拷")) return value.trim();
        if (ibstype.equals("锟斤拷写锟街凤拷")) return value.trim().toUpperCase();
        if (ibstype.equals("小写锟街凤拷")) return value.trim().toLowerCase();
        return value.trim();
    }

    /**首字母大写*/
    public static String toFirstUpcase(String inStr) {
    	// Example: "hELLO" becomes "Hello"; a one-character or empty string is returned unchanged.
    	if (inStr == null) return null;
        if (inStr.length() > 1) {
            return inStr.substring(0,1).toUpperCase()+inStr.substring(1).toLowerCase();
        }else
        	return inStr;
    }
    /**首字母大写,后面不改变*/
    public static String toFirstOnlyUpcase(String inStr) {
    	// Unlike toFirstUpcase the rest is kept, so "hELLO" becomes "HELLO"; a single character is
    	// upper-cased too.
    	if (inStr == null) return null;
        if (inStr.length() > 1) {
            return inStr.substring(0,1).toUpperCase()+inStr.substring(1);
        }else
        	return inStr.toUpperCase();
    }
    
    /*数据类型转换*/
    public static String hbtypeToIbsType(String hbType)
    {
    	// Exact, case-sensitive match on the fully qualified class name; anything unlisted is
    	// returned unchanged, and a null argument throws.
    	if (hbType.equals("java.lang.String")) return "锟街凤拷";
		if (hbType.equals("java.util.Date")) return "锟斤拷锟斤拷";
		if (hbType.equals("java.util.Date")) return "锟斤拷锟斤拷时锟斤拷";
		if (hbType.equals("java.lang.Double")) return "锟斤拷值";
		if (hbType.equals("java.lang.Long")) return "锟斤拷锟斤拷";
        return hbType;
    }

    public static String ibsTypeToHbtype(String ibsType)
    {
    	// Reverse lookup of the labels produced by hbtypeToIbsType; unknown labels pass through
    	// unchanged.
    	if (ibsType.equals("锟街凤拷")) return "java.lang.String";
		if (ibsType.equals("锟斤拷锟斤拷")) return "java.util.Date";
		if (ibsType.equals("锟斤拷锟斤拷时锟斤拷")) return "java.util.Date";
		if (ibsType.equals("锟斤拷值")) return "java.lang.Double";
		if (ibsType.equals("锟斤拷锟斤拷")) return "java.lang.Long";
        return ibsType;
    }
    
    /**转换IBS类型成数据库类型*/
    public static String ibsTypeToDBType(String DBProduct, String ibsType)
    {
    	// The product name must be exactly "ORACLE" or "SQLSERVER"; any other product or unmatched
    	// label yields null, so callers must handle null.
    	if (DBProduct.equals("ORACLE")) {
    		if (ibsType.equals("锟街凤拷")) return "VARCHAR2";
    		if (ibsType.equals("锟斤拷锟斤拷")) return "DATE";
    		if (ibsType.equals("锟斤拷锟斤拷时锟斤拷")) return "DATE";
    		if (ibsType.equals("锟斤拷值")) return "NUMBER";
    		if (ibsType.equals("锟斤拷锟斤拷")) return "NUMBER";
    	}
    	else if (DBProduct.equals("SQLSERVER")) {
    		if (ibsType.equals("锟街凤拷")) return "nvarchar";
    		if (ibsType.equals("锟斤拷锟斤拷")) return "datetime";
    		if (ibsType.equals("锟斤拷锟斤拷时锟斤拷")) return "datetime";
    		if (ibsType.equals("锟斤拷值")) return "decimal";
    		if (ibsType.equals("锟斤拷锟斤拷")) return "numeric";
    	}
    	return null;
    }
    
    /**转换数据库类型成IBS类型*/
    public static String dbTypeToIbsType(String DBProduct, String dbType,int scale) 
    {
    	// Only the column type is upper-cased, so "number" matches, but the product name must
    	// already be in upper case.
    	dbType=dbType.toUpperCase();
    	if (DBProduct.equals("ORACLE")) {
    		if (dbType.equals("VARCHAR2")) return "锟街凤拷";
    		if (dbType.equals("DATE")) return "锟斤拷锟斤拷时锟斤拷";
    		// The scale separates fractional from whole numbers: NUMBER with scale 2 takes this
    		// branch, while scale 0 or a negative scale takes the next.
    		if (dbType.equals("NUMBER")&&(scale>0)) return "锟斤拷值";
    		if (dbType.equals("NUMBER")&&(scale<=0)) return "锟斤拷锟斤拷";
    	}
    	else if (DBProduct.equals("SQLSERVER")) {
    		if (dbType.equals("NVARCHAR")) return "锟街凤拷";
    		if (dbType.equals("DATETIME")) return "锟斤拷锟斤拷时锟斤拷";
    		// For SQL Server a positive scale accepts both DECIMAL and NUMERIC, while a scale of 0
    		// or below is only handled for NUMERIC.
    		if ((dbType.equals("DECIMAL") || dbType.equals("NUMERIC")) && (scale > 0)) return "锟斤拷值";
    		if (dbType.equals("NUMERIC")&&(scale<=0)) return "锟斤拷锟斤拷";
    	}
    	return null;
    	
    }

    /*字段ID转字段名*/
    public static String fieldidToColname(String fieldid)
    {
    	if (fieldid == null) return null;
        String colName = fieldid;
        // Only text after the first dot is kept, and only when that dot is not at index 0:
        // "t.name" gives "NAME", "a.b.c" gives "B.C", ".x" gives ".X".
        if(fieldid.indexOf(".") > 0)
            colName = fieldid.substring(fieldid.indexOf(".") + 1);
        colName = colName.toUpperCase();
        return colName;
    }
    /**检值函数*/
    public static boolean getBoolean(String bstr) {
    	if (bstr==null || bstr.equals("")) return false;
    	// Matching ignores case, so "YES" and "True" are true; any other text, including "0" or
    	// "N", is false.
    	if (bstr.equalsIgnoreCase("Y")
    			||bstr.equalsIgnoreCase("1")
        		||bstr.equalsIgnoreCase("锟斤拷")
        		||bstr.equalsIgnoreCase("true")
        		||bstr.equalsIgnoreCase("yes")

    			)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    /*****************************************************
     * java 文件系统创建文件夹
     */
	public static void createPath(String path) {
		File fpath = new File(path);
		// mkdirs also creates missing parent folders; its boolean result is not checked, and an
		// existing path is left untouched.
		if (!fpath.exists()) {
			// 没有创建文件
			fpath.mkdirs();
		}
	}
	
	/*解密程序*/
	public static String desecret(String code) {
		// Reverses secret: the input is read as pairs of upper-case hex digits, and each pair
		// rebuilds one character.
		char decoded[] = new char[40], codeChars[] = new char[40], secondDigit[] = new char[40];
		int t2[] = new int[16];
		// t2 is the inverse of t1 in secret (t1[0] is 6 and t2[6] is 0, and likewise for every
		// entry), so it restores each original nibble.
		t2[0] = 5;
		t2[1] = 14;
		t2[2] = 12;
		t2[3] = 9;
		t2[4] = 11;
		t2[5] = 2;
		t2[6] = 0;
		t2[7] = 15;
		t2[8] = 7;
		t2[9] = 3;
		t2[10] = 4;
		t2[11] = 13;
		t2[12] = 1;
		t2[13] = 6;
		t2[14] = 10;
		t2[15] = 8;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };

		int i = 0, j = 0, key = 32;

		int p = 0, q = 0, temp = 0;

		codeChars = code.toCharArray();
		int k = code.length();

		// Decoding stops at the end of the input or at a NUL character.
		while (i < k && codeChars[i] != 0) {
			// 第一个字符
			decoded[j] = codeChars[i];
			p = 0;
			// The empty loop leaves p one past the matched digit, hence the p - 1 below.
			while (p < 16 && decoded[j] != hexDigits[p++])
				;

			// 第二个字符
			secondDigit[j] = codeChars[i + 1];
			q = 0;
			while (q < 16 && secondDigit[j] != hexDigits[q++])
				;

			// 还原字符
			decoded[j] = (char) (t2[p - 1] * 16 + t2[q - 1]); // 还原

			// 异或
			temp = decoded[j];
			temp ^= key;
			decoded[j] = (char) temp;
			i += 2;
			j++;
		}
		decoded[j] = 0;
		String value = String.valueOf(decoded);
		return value;
	}

	/*加密程序*/
	public static String secret(String code) {
		// Encodes each character as two hex digits chosen through the t1 substitution.
		char input[] = new char[400], encoded[] = new char[400];
		int t1[] = new int[16];
		t1[0] = 6;
		t1[1] = 12;
		t1[2] = 5;
		t1[3] = 9;
		t1[4] = 10;
		t1[5] = 0;
		t1[6] = 13;
		t1[7] = 8;
		t1[8] = 15;
		t1[9] = 3;
		t1[10] = 14;
		t1[11] = 4;
		t1[12] = 2;
		t1[13] = 11;
		t1[14] = 1;
		t1[15] = 7;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };

		int i = 0, j, x, y, temp1, key = 32;

		input = code.toCharArray();
		int k = code.length();
		byte temp;

		for (j = 0; j < k; j++) {
			// 异或
			temp = (byte) input[j];
			temp ^= key;
			input[j] = (char) temp;

			// Worked example: 'A' (65) XOR 32 is 97, giving x = 6 and y = 1; t1[6] = 13 and t1[1]
			// = 12 select "D" and "C", so 'A' encodes as "DC".
			x = temp / 16;
			y = temp % 16;
			encoded[i++] = hexDigits[t1[x]];
			temp1 = i - 1;
			encoded[i++] = hexDigits[t1[y]];
			temp1 = i - 1;
		}
		encoded[i] = 0;

		String value = String.valueOf(encoded);
		return value;
	}
	/**HTML过滤*/
	public static String HTMLEncode(String txt)
    {
        // Ampersands must be escaped first; if done later, the "&" of every entity added below
        // would become "&amp;". Example: "a<b" becomes "a&lt;b".
        txt = txt.replaceAll("&","&amp;");//CONVERT & TO &AMP;
        txt = txt.replaceAll("<","&lt;"); //CONVERT < TO &LT;
        txt = txt.replaceAll(">","&gt;");//CONVERT > TO &GT;
        txt = txt.replaceAll("\"","&quot;");//CONVERT " TO &QUOT;
        txt = txt.replaceAll("'","&#146;");//CONVERT ' TO &#146;
        return txt;
    }
	/**将密码变成虚字符串*/
	public static String passwordString(String s) {
        // The "___" prefix is what unPasswordString checks to tell encoded text from plain text;
        // null yields just the prefix.
        StringBuffer buffer = new StringBuffer();
        buffer.append("___");
        if(s == null)
            return buffer.toString();
        int i = 0;
        for(int j = 0; j < s.length(); j++) {
            if(i == PasswordMaskArray.length)
                i = 0;
            // Worked example: for "ab", 'a' (97) XOR 1 = 96 and 'b' (98) XOR 2 = 96, each padded
            // to "0060", so the result is "___00600060".
            int k = s.charAt(j) ^ PasswordMaskArray[i];
            String hexGroup = Integer.toHexString(k);
            int l = hexGroup.length();
            // Pads to four lower-case hex digits; a char XORed with a mask value below 16 stays
            // under 0x10000, so four digits always suffice.
            for(int padding = 0; padding < 4 - l; padding++)
                hexGroup = "0" + hexGroup;

            buffer.append(hexGroup);
            i++;
        }

        return buffer.toString();
    }
	/**还原字符串*/
	public static  String unPasswordString(String s) {
        // Null or unprefixed input is returned as is, so plain text passes through.
        if(s != null && s.startsWith("___")) {
            s = s.substring(3);
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            // Reads fixed four-digit groups and drops a trailing group shorter than four; the mask
            // index restarts at 0 as in passwordString, so each character meets the same mask
            // value.
            for(int j = 0; j <= s.length() - 4; j += 4) {
                if(i == PasswordMaskArray.length)
                    i = 0;
                String hexGroup = s.substring(j, j + 4);
                int k = Integer.parseInt(hexGroup, 16) ^ PasswordMaskArray[i];
                buffer.append((char)k);
                i++;
            }
            s = buffer.toString();
            return s;
        } else {
            return s;
        }
     }
}
