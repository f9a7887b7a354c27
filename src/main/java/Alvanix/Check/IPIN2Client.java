/*
 * Builds and reads the Base64-wrapped, AES-encrypted envelopes of an identity-verification
 * exchange, and keeps the decoded result fields on the instance. fnRequest joins the time, the
 * padded local address, the service type and the request number into a caret-separated plaintext.
 * It hashes that text, encrypts it under a random 32-byte value that is itself encrypted under a
 * key-derived AES key, and stores the packed, Base64-encoded bytes for getCipherData. fnResponse
 * calls fnDecode, which unpacks the same layout, checks the CP code/key digest, decrypts both
 * layers and verifies the plaintext digest. fnResponse then pulls length-prefixed fields out of
 * plainData into the fields the getters return. Every call overwrites the shared instance state,
 * so the getters reflect only the most recent call.
 */
package Alvanix.Check;

import com.sun.crypto.provider.SunJCE;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IPIN2Client {
    /**
     * The 12-character time prefix of the last decoded payload, set only by fnDecode when both
     * caret positions check out; otherwise it stays empty.
     */
    private String cipherDateTime = "";
    /**
     * The 15 characters between the two carets of the decoded payload, still space-padded;
     * getCipherIPAddress trims them.
     */
    private String cipherIpAddress = "";
    /**
     * The text after the second caret of the decoded payload, which getField and getIPINInfo
     * parse; fnResponse clears it when the result code is bad or the request number does not
     * match.
     */
    private String plainData = "";

    /**
     * Result fields filled by fnResponse. Each is reset to "" at the start of every call and
     * becomes null when getField finds no matching record.
     */
    private String vNumber = "";
    private String name = "";
    private String name2 = "";
    private String dupInfo = "";
    private String ageCode = "";
    private String genderCode = "";
    private String cpRequestNo = "";
    private String birthDate = "";
    private String nationalInfo = "";
    private String authInfo = "";
    /**
     * The Base64 request envelope produced by fnRequest; it is reset to "" at the start of each
     * call, so any failure leaves it empty.
     */
    private String cipherData = "";
    private String coInfo1 = "";
    private String coInfo2 = "";
    private String ciUpdate = "";

    public IPIN2Client() {
        // aesEncrypt and aesDecrypt ask for the "SunJCE" provider by name. Security.addProvider
        // ignores a provider that is already installed, so constructing many instances does not
        // stack copies.
        Security.addProvider(new SunJCE());
    }

    /**
     * Returns null for null or empty input. The output length rounds up to whole 4-character
     * groups, e.g. 5 bytes give (5+2)/3*4 = 8 characters. The result is pure ASCII, so the euc-kr
     * charset used in the String constructor does not change it.
     */
    private static String encodeBase64(byte[] source) throws Exception {
        if (source == null || source.length == 0) {
            return null;
        }

        int srclen, dstlen, i, m;

        srclen = source.length;
        dstlen = (srclen + 2);
        dstlen = (dstlen / 3) * 4;

        byte[] dst = new byte[dstlen];

        // Handles complete 3-byte groups only; `i < srclen - 2` guarantees that source[i+2]
        // exists. For 5 bytes this handles bytes 0-2, leaves i=3 and m=4, and the 2-byte tail is
        // handled below.
        for (i = 0, m = 0; i < srclen - 2; i += 3, m += 4) {
            // Shifting a byte promotes it to a sign-extended int, so the masks keep only the
            // intended bits; for 0xFF, >>>2 gives 0x3FFFFFFF, and & 0x3f reduces that to 63.
            dst[m] = BASE64_ALPHABET[(source[i] >>> 2) & 0x3f];
            dst[m + 1] = BASE64_ALPHABET[((source[i + 1] >>> 4) & 0x0f) |
                    ((source[i] << 4) & 0x3f)];
            dst[m + 2] = BASE64_ALPHABET[(((source[i + 2] >>> 6) & 0x03) |
                    (source[i + 1] << 2) & 0x3f)];
            dst[m + 3] = BASE64_ALPHABET[source[i + 2] & 0x3f];
        }

        if (i < srclen) {
            dst[m] = BASE64_ALPHABET[(source[i] >>> 2) & 0x3f];

            // Two leftover bytes produce three characters and one '=', while one leftover byte
            // produces two characters and two '='; m marks where the padding loop starts.
            if (i < srclen - 1) {
                dst[m + 1] = BASE64_ALPHABET[((source[i + 1] >>> 4) & 0x0f) |
                        ((source[i] << 4) & 0x3f)];
                dst[m + 2] = BASE64_ALPHABET[(source[i + 1] << 2) & 0x3f];
                m += 3;
            } else {
                dst[m + 1] = BASE64_ALPHABET[((source[i] << 4) & 0x3f)];
                m += 2;
            }
        }

        for (i = m; i < dst.length; i++)
            dst[i] = '=';

        return new String(dst, "euc-kr");
    }

    /**
     * Returns null for null or empty input. Each character is mapped through BASE64_INDEX, so a
     * byte outside 0-127 throws; fnDecode turns that into ERR_PROCESSING.
     */
    private static byte[] decodeBase64(String src) throws Exception {

        if (src == null || src.length() == 0)
            return null;

        byte[] input = src.getBytes("euc-kr");
        int srclen, dstlen, i, m;

        // Walks back over the trailing '=' padding so that srclen counts only the data characters.
        for (i = input.length; input[i - 1] == '='; i--) ;
        srclen = i;

        // Each 4-character group carries 3 bytes, so the output length is the data characters
        // minus one per group. For "QUI=", this gives 3 - 1 = 2 bytes, and for "QQ==" it gives 2 -
        // 1 = 1 byte.
        dstlen = srclen - input.length / 4;

        byte[] dst = new byte[dstlen];

        // Replaces each character in place with its 6-bit value. '=' has no entry in the table, so
        // it reads as 0, and the tail code below never uses it as data.
        for (i = 0; i < input.length; i++)
            input[i] = BASE64_INDEX[input[i]];

        // Decodes whole groups while at least three output bytes remain; the two checks below then
        // write the one or two tail bytes. For "QUI=" the loop does not run, dst[0] is written
        // from input[0..1], and dst[1] is written from input[1..2].
        for (i = 0, m = 0; m < dst.length - 2; i += 4, m += 3) {
            dst[m] = (byte) (((input[i] << 2) & 0xff) | ((input[i + 1] >>> 4) & 0x03));
            dst[m + 1] = (byte) (((input[i + 1] << 4) & 0xff) | ((input[i + 2] >>> 2) & 0x0f));
            dst[m + 2] = (byte) (((input[i + 2] << 6) & 0xff) | (input[i + 3] & 0x3f));
        }

        if (m < dst.length)
            dst[m] = (byte) (((input[i] << 2) & 0xff) | ((input[i + 1] >>> 4) & 0x03));

        if (++m < dst.length)
            dst[m] = (byte) (((input[i + 1] << 4) & 0xff) | ((input[i + 2] >>> 2) & 0x0f));

        return dst;
    }

    /**
     * One generator serves both the request-number suffix and the per-request 32-byte random key
     * material in fnRequest.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static int randomNonNegativeInt() {
        // Clearing the sign bit keeps the value in 0..Integer.MAX_VALUE, so `% 100` in
        // getRequestNO always yields 0-99.
        return SECURE_RANDOM.nextInt() & Integer.MAX_VALUE;
    }

    private static byte[] sha256(String src) {
        // getBytes() uses the JVM default charset, so the digest of non-ASCII text depends on that
        // platform setting.
        return sha256(src.getBytes());
    }

    /**
     * Returns the 32-byte SHA-256 digest, or null if the digest cannot be computed.
     */
    private static byte[] sha256(byte[] src) {
        boolean bSuccess = true;
        MessageDigest md = null;
        byte[] dataDigest = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(src);
            dataDigest = md.digest();
        } catch (Exception e) {
            bSuccess = false;
        }

        if (bSuccess)
            return dataDigest;
        else
            return null;
    }

    /**
     * True only when both arrays are exactly 32 bytes long and equal byte for byte. The loop stops
     * at the first difference, and a null argument throws instead of returning false.
     */
    private static boolean digestsEqual(byte[] src1, byte[] src2) {
        boolean bSuccess = true;

        if (src1.length == 32 && src2.length == 32) {

            for (int i = 0; i < 32; i++) {
                if (src1[i] != src2[i]) {
                    bSuccess = false;
                    break;
                }
            }
        } else {
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * AES-CBC with PKCS5 padding, using 16-byte keys and IVs (AES-128); any exception yields null.
     * Padding always adds bytes, so the 32-byte random value becomes the 48-byte K_Digest that
     * both fnRequest and fnDecode expect.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] iv, byte[] data) {
        boolean bSuccess = true;
        SecretKeySpec skeySpec = null;
        Cipher cipher = null;
        byte[] cipherData = null;

        try {
            skeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            cipherData = cipher.doFinal(data);
        } catch (Exception e) {
            bSuccess = false;
        }

        if (bSuccess) {
            return cipherData;
        } else {
            return null;
        }
    }

    /**
     * Mirrors aesEncrypt for decryption, but prints the stack trace before returning null. A wrong
     * key or IV usually surfaces here as a padding failure.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data) {
        boolean bSuccess = true;
        SecretKeySpec skeySpec = null;
        Cipher cipher = null;
        byte[] originalData = null;

        try {
            skeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            originalData = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            bSuccess = false;
        }

        if (bSuccess) {
            return originalData;
        } else {
            return null;
        }
    }

    /**
     * Accepts data of at least three bytes whose first byte is version 0x02, the value fnRequest
     * writes. The data-type byte at index 1 is not examined.
     */
    private int checkHeader(byte[] pDialCipherData) {
        int iReturn = ERR_EMPTY_DATA;

        try {

            if (pDialCipherData != null && pDialCipherData.length >= 3) {

                //first version check
                if (pDialCipherData[0] == 0x02) {
                    //ok - version check
                    iReturn = SUCCESS;
                } else {
                    iReturn = ERR_VERSION;
                }

            } else {
                iReturn = ERR_EMPTY_DATA;
            }

        } catch (Exception e) {
            iReturn = ERR_EMPTY_DATA;
        }

        return iReturn;
    }

    private static String getLocalAddressPadded() {
        int iPaddingCount = 0;
        int i = 0;
        String strIP = "";
        try {
            strIP = InetAddress.getLocalHost().getHostAddress();
            iPaddingCount = 16 - strIP.length() - 1;
            if (iPaddingCount > 0) {
                for (i = 0; i < iPaddingCount; i++) {
                    strIP = strIP + " ";
                }
            }
        } catch (Exception e) {
            strIP = "UNKNOWN_ADDRESS";
        }
        return strIP.substring(0, 15);
    }

    /**
     * Accepts only ASCII '0'-'9' and returns false for null or "". A leading '+' or '-' fails, so
     * Integer.parseInt on an accepted string can only fail on overflow.
     */
    private static boolean isDigits(String str) {
        boolean isSuccess = true;
        if (str == null || str.equals("")) {
            return false;
        }

        int iLen = str.length();
        char tmpChar = 0;

        //음수 처리 않함
        for (int idx = 0; idx < iLen; idx++) {
            tmpChar = str.charAt(idx);
            if (tmpChar < '0' || tmpChar > '9') {
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }

    /**
     * Linear scan from startIdx that returns the first matching index, or -1. Non-ASCII bytes are
     * negative and become chars far above ASCII, so only ASCII characters such as ':' can match.
     */
    private static int indexOfByte(byte[] array, char ch, int startIdx) {
        int idx = -1;
        int iArraySize = array.length;

        for (int i = startIdx; i < iArraySize; i++) {
            if ((char) array[i] == ch) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Returns null for an invalid range, including an end of -1 passed through from a failed
     * indexOfByte, and "" for an empty range. Otherwise it decodes bytes [begin, end) as euc-kr.
     */
    private static String bytesToString(byte[] source, int nBeginIndex, int nEndIndex) {
        int nLen = 0;

        if (nBeginIndex < 0 || nBeginIndex > nEndIndex || nEndIndex > source.length)
            return null;

        String strValue = null;
        byte[] buf = null;

        if (nBeginIndex == nEndIndex)
            return "";

        nLen = nEndIndex - nBeginIndex;
        buf = new byte[nLen];

        try {
            for (int n = 0; n < nLen; n++) buf[n] = source[nBeginIndex + n];
            strValue = new String(buf, "euc-kr");
        } catch (Exception e) {
            strValue = null;
        }

        return strValue;
    }

    // fields 는 "이름크기:이름값크기:값" 형식의 연속
    private static String getField(String fields, String fieldName) {
        int nFieldNameSize = 0;
        int nEndIndex = 0;
        int nValueSize = 0;
        int nCurIndex = 0;
        String strValue = "";
        String strSize = "";
        String strName = "";
        byte[] source = null;
        String retValue = null;

        try {
            source = fields.getBytes("euc-kr");
            nCurIndex = 0;

            while (nCurIndex < source.length) {
                //name size parsing..
                strSize = "";
                strName = "";
                strValue = "";
                nFieldNameSize = 0;

                //index
                nEndIndex = indexOfByte(source, ':', nCurIndex);
                // When no ':' remains, nEndIndex is -1, bytesToString returns null and the walk
                // stops with null.
                strSize = bytesToString(source, nCurIndex, nEndIndex);

                if (strSize == null || strSize.equals("") || !isDigits(strSize)) {
                    return retValue;
                } else {
                    nFieldNameSize = Integer.parseInt(strSize);
                }

                //move index
                nCurIndex = nEndIndex + 1;

                //name parsing
                nEndIndex = nCurIndex + nFieldNameSize;
                strName = bytesToString(source, nCurIndex, nEndIndex);
                if (strName == null || strName.equals(""))
                    return retValue;
                //move index
                nCurIndex = nEndIndex;

                //value size parsing
                nEndIndex = indexOfByte(source, ':', nCurIndex);
                strSize = bytesToString(source, nCurIndex, nEndIndex);
                if (strSize == null || strSize.equals("") || !isDigits(strSize))
                    return retValue;
                nValueSize = Integer.parseInt(strSize);
                //move index
                nCurIndex = nEndIndex + 1;

                // Names are compared exactly and the first match wins, so a duplicate name later
                // in the text is never reached.
                if (strName.equals(fieldName)) {
                    //value parsing..
                    nEndIndex = nCurIndex + nValueSize;

                    strValue = bytesToString(source, nCurIndex, nEndIndex);

                    if (strValue != null)
                        retValue = strValue;

                    return retValue;
                }

                //move index (skip value)
                nCurIndex = nCurIndex + nValueSize;
            }
        } catch (Exception e) {
            retValue = null;
        }

        return retValue;
    }

    /**
     * Walks the same record format as getField with one difference. A NAME record whose declared
     * size is even and non-zero, and whose first value byte is not an ASCII letter or digit, has
     * its size scaled by 3/2 (e.g. 6 becomes 9) before it is read or skipped.
     */
    private static String getFieldAdjusted(String fields, String fieldName) {
        int nFieldNameSize = 0;
        int nEndIndex = 0;
        int nValueSize = 0;
        int nCurIndex = 0;
        String strValue = "";
        String strSize = "";
        String strName = "";
        byte[] source = null;
        String retValue = null;

        try {
            source = fields.getBytes("euc-kr");
            nCurIndex = 0;

            while (nCurIndex < source.length) {
                //name size parsing..
                strSize = "";
                strName = "";
                strValue = "";
                nFieldNameSize = 0;

                //index
                nEndIndex = indexOfByte(source, ':', nCurIndex);
                strSize = bytesToString(source, nCurIndex, nEndIndex);

                if (strSize == null || strSize.equals("") || !isDigits(strSize)) {
                    return retValue;
                } else {
                    nFieldNameSize = Integer.parseInt(strSize);
                }

                //move index
                nCurIndex = nEndIndex + 1;

                //name parsing
                nEndIndex = nCurIndex + nFieldNameSize;
                strName = bytesToString(source, nCurIndex, nEndIndex);
                if (strName == null || strName.equals(""))
                    return retValue;
                //move index
                nCurIndex = nEndIndex;

                //value size parsing
                nEndIndex = indexOfByte(source, ':', nCurIndex);
                strSize = bytesToString(source, nCurIndex, nEndIndex);
                if (strSize == null || strSize.equals("") || !isDigits(strSize))
                    return retValue;
                nValueSize = Integer.parseInt(strSize);

                //move index
                nCurIndex = nEndIndex + 1;

                // 영문자/숫자로 시작하지 않는 짝수 길이의 NAME 값은 크기를 1.5배로 보정
                if (strName.equals("NAME")) {
                    if (nValueSize > 0 && nValueSize % 2 == 0) {
                        // Non-ASCII bytes are negative in Java, so they fail every range test and
                        // trigger the scaling. If the value would start at the end of the data,
                        // the index throws and the catch below returns null.
                        if (source[nCurIndex] < 'a' || source[nCurIndex] > 'z') {
                            if (source[nCurIndex] < 'A' || source[nCurIndex] > 'Z') {
                                if (source[nCurIndex] < '0' || source[nCurIndex] > '9') {
                                    nValueSize = nValueSize * 3 / 2;
                                }
                            }
                        }
                    }
                }

                if (strName.equals(fieldName)) {
                    //value parsing..
                    nEndIndex = nCurIndex + nValueSize;

                    strValue = bytesToString(source, nCurIndex, nEndIndex);

                    if (strValue != null)
                        retValue = strValue;

                    return retValue;
                }
                //move index (skip value)
                nCurIndex = nCurIndex + nValueSize;

            }
        } catch (Exception e) {
            retValue = null;
        }

        return retValue;
    }

    public String getRequestNO() {
        return getRequestNO("");
    }

    /**
     * Produces "IPIN_" followed by the trimmed prefix, a 17-digit yyyyMMddHHmmssSSS time and a
     * 0-99 suffix without zero padding. The length therefore varies by one character, e.g. the
     * suffix "7" versus "42". A null prefix throws inside the try, and the fallback is the
     * timestamp alone.
     */
    public String getRequestNO(String strPrefix) {

        String strRequestNo = null;
        StringBuffer strBuffer = null;
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        try {
            strBuffer = new StringBuffer();
            strBuffer.append("IPIN_");
            strBuffer.append(strPrefix.trim());
            strBuffer.append(formatter.format(today));
            strBuffer.append(randomNonNegativeInt() % 100);
            strRequestNo = strBuffer.toString();
        } catch (Exception e) {
            strRequestNo = formatter.format(today);
        }

        return strRequestNo;
    }

    /**
     * Fills cipherData and returns SUCCESS, ERR_INPUT or ERR_REQUEST. Null arguments throw before
     * the try block is reached.
     */
    public int fnRequest(String strCPCode, String strKey, String strServiceType, String strCPRequestNo) {
        cipherData = "";

        // Capping the CP code at 127 keeps its length positive in the single header byte, which
        // fnDecode reads back as a signed byte.
        if (strCPCode.trim().length() == 0 || strCPCode.trim().length() > 127) return ERR_INPUT;
        if (strKey.trim().length() == 0) return ERR_INPUT;
        if (strCPRequestNo.length() == 0) return ERR_INPUT;

        int iReturn = SUCCESS;
        int src_idx = 0;
        int dst_idx = 0;
        int cpCodeLen = 0;
        int bufLen = 0;

        byte[] pDialRequestData = null;
        byte[] pDialCPCode = null;
        byte[] pDialHeader = new byte[3];
        byte[] pPlainBufferDigest = null;
        byte[] pCPCodeKey_Digest = null;
        byte[] pKey_Digest = null;
        byte[] I_Digest = null;
        byte[] K_Digest = null;
        byte[] pPlainBuffer_AES_Enc = null;

        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        String sToday = formatter.format(today);
        String strCPCodeV = strCPCode.trim();
        String strKeyV = strKey.trim();
        StringBuffer buf = new StringBuffer();
        try {

            pDialCPCode = strCPCodeV.getBytes();
            cpCodeLen = pDialCPCode.length;
            pDialHeader[0] = (byte) 0x02;//버전 정보
            pDialHeader[1] = (byte) 0x01;//데이타 타입
            pDialHeader[2] = (byte) cpCodeLen;//CP코드 길이

            // src_idx and dst_idx only accumulate the total length: 3 + CP code + 32 + 32 + 48 +
            // ciphertext.
            src_idx = 3;
            dst_idx = src_idx + cpCodeLen;

            // The time (12 characters) and the address (15 characters) are fixed-width, so
            // fnDecode can find the carets at indexes 12 and 28.
            buf.append(sToday);
            buf.append("^");
            buf.append(getLocalAddressPadded());
            buf.append("^");
            buf.append(strServiceType);
            buf.append("^");
            buf.append(strCPRequestNo);
            // The digest of the plaintext travels in the clear next to it, so the receiver can
            // detect tampering after decrypting.
            pPlainBufferDigest = sha256(buf.toString());
            src_idx = dst_idx;
            dst_idx = src_idx + pPlainBufferDigest.length;

            String strCPCodeKey = strCPCodeV + strKeyV;
            // The receiver compares its own SHA-256 of CP code plus key against this digest before
            // it attempts any decryption.
            pCPCodeKey_Digest = sha256(strCPCodeKey);
            src_idx = dst_idx;
            dst_idx = src_idx + pCPCodeKey_Digest.length;

            // Key 생성
            pKey_Digest = sha256(strKeyV);
            byte[] AES_128_Key = new byte[16];
            byte[] AES_128_IV = new byte[16];
            for (int i = 0; i < 16; i++) {
                AES_128_Key[i] = pKey_Digest[i];
                AES_128_IV[i] = pKey_Digest[i + 16];
            }

            // 랜덤 I Digest 생성
            I_Digest = new byte[32];
            SECURE_RANDOM.nextBytes(I_Digest);

            // I_Digest 를 암호화하여 K 생성
            K_Digest = aesEncrypt(AES_128_Key, AES_128_IV, I_Digest);

            if (K_Digest == null) {
                iReturn = ERR_REQUEST;
            } else {
                src_idx = dst_idx;
                dst_idx = src_idx + K_Digest.length;

                // I_Digest 를 키와 IV 로 사용
                byte[] AES_128_Key2 = new byte[16];
                byte[] AES_128_IV2 = new byte[16];
                for (int i = 0; i < 16; i++) {
                    AES_128_Key2[i] = I_Digest[i];
                    AES_128_IV2[i] = I_Digest[i + 16];
                }

                // 평문 버퍼 암호화
                pPlainBuffer_AES_Enc = aesEncrypt(AES_128_Key2, AES_128_IV2, buf.toString().getBytes());
                src_idx = dst_idx;

                if (pPlainBuffer_AES_Enc == null) {
                    iReturn = ERR_REQUEST;
                } else {
                    dst_idx = src_idx + pPlainBuffer_AES_Enc.length;
                    bufLen = dst_idx;
                    // Packs the header, CP code, plaintext digest, CP code/key digest, K_Digest
                    // and ciphertext in the order fnDecode reads them back.
                    pDialRequestData = new byte[bufLen];

                    //  dialog request data 생성
                    int i, idx = 0;
                    for (i = 0; i < 3; i++) {
                        pDialRequestData[idx] = pDialHeader[i];
                        idx++;
                    }

                    for (i = 0; i < cpCodeLen; i++) {
                        pDialRequestData[idx] = pDialCPCode[i];
                        idx++;
                    }

                    for (i = 0; i < 32; i++) {
                        pDialRequestData[idx] = pPlainBufferDigest[i];
                        idx++;
                    }

                    for (i = 0; i < 32; i++) {
                        pDialRequestData[idx] = pCPCodeKey_Digest[i];
                        idx++;
                    }

                    // Exactly 48 bytes, the padded size of the 32-byte random value.
                    for (i = 0; i < 48; i++) {
                        pDialRequestData[idx] = K_Digest[i];
                        idx++;
                    }

                    for (i = 0; i < pPlainBuffer_AES_Enc.length; i++) {
                        pDialRequestData[idx] = pPlainBuffer_AES_Enc[i];
                        idx++;
                    }

                    cipherData = encodeBase64(pDialRequestData); // BASE64 인코딩
                }
            }
        } catch (Exception e) {
            iReturn = ERR_REQUEST;
        }
        return iReturn;
    }

    public String getCipherData() {
        return cipherData;
    }

    /**
     * Passing "" skips the request-number comparison in the four-argument form.
     */
    public int fnResponse(String strCPCode, String strKey, String strCipherData) {
        return fnResponse(strCPCode, strKey, strCipherData, "");
    }

    /**
     * The return value is either a local error constant or the numeric RESULT_CODE parsed from the
     * payload, so callers have to interpret both kinds.
     */
    public int fnResponse(String strCPCode, String strKey, String strCipherData, String strRequestNo) {
        vNumber = "";
        name = "";
        name2 = "";
        dupInfo = "";
        ageCode = "";
        genderCode = "";
        cpRequestNo = "";
        birthDate = "";
        nationalInfo = "";
        authInfo = "";
        coInfo1 = "";
        coInfo2 = "";
        ciUpdate = "";
        int iReturn = SUCCESS;
        String strReturnCode = "";

        try {

            iReturn = fnDecode(strCPCode, strKey, strCipherData);

            if (iReturn == SUCCESS) {

                strReturnCode = getField(plainData, "RESULT_CODE");
                // A missing or non-numeric result code clears the decoded state as well, so no
                // partial data remains available to getIPINInfo.
                if (strReturnCode == null || !isDigits(strReturnCode)) {
                    iReturn = ERR_INVALID_DATA;
                    cipherDateTime = "";
                    cipherIpAddress = "";
                    plainData = "";
                } else {
                    iReturn = Integer.parseInt(strReturnCode);

                    // If the payload has no CPREQUESTNO record, this is null and the equals call
                    // below throws, which the catch turns into ERR_PROCESSING.
                    cpRequestNo = getField(plainData, "CPREQUESTNO");

                    // A blank expected request number accepts any payload; otherwise the payload
                    // must echo it exactly before any field is exposed.
                    if (strRequestNo.trim().equals("") || cpRequestNo.equals(strRequestNo)) {
                        vNumber = getField(plainData, "VNUMBER");
                        name = getField(plainData, "NAME");
                        // Reads the same NAME record with the size adjustment of getFieldAdjusted,
                        // so getName and getName2 can differ.
                        name2 = getFieldAdjusted(plainData, "NAME");
                        dupInfo = getField(plainData, "DUPINFO");
                        genderCode = getField(plainData, "GENDERCODE");
                        ageCode = getField(plainData, "AGECODE");
                        birthDate = getField(plainData, "BIRTHDATE");
                        nationalInfo = getField(plainData, "NATIONALINFO");
                        authInfo = getField(plainData, "AUTHMETHOD");
                        coInfo1 = getField(plainData, "COINFO1");
                        coInfo2 = getField(plainData, "COINFO2");
                        ciUpdate = getField(plainData, "CIUPDATE");
                    } else {
                        iReturn = ERR_REQUEST_NO_MISMATCH;
                        cipherDateTime = "";
                        cipherIpAddress = "";
                        plainData = "";
                        cpRequestNo = "";
                    }
                }
            }
        } catch (Exception e) {
            iReturn = ERR_PROCESSING;
        }
        return iReturn;
    }

    /**
     * Clears plainData, cipherDateTime and cipherIpAddress, then unpacks the envelope layout that
     * fnRequest builds. It returns SUCCESS only after both decryptions succeed, the digests match
     * and both caret positions are correct.
     */
    public int fnDecode(String strCPCode, String strKey, String strCipherData) {
        plainData = "";
        cipherDateTime = "";
        cipherIpAddress = "";

        if (strCPCode.trim().length() == 0 || strCPCode.trim().length() > 127) return ERR_INPUT;
        if (strKey.trim().length() == 0) return ERR_INPUT;

        int iReturn = SUCCESS;
        int src_idx = 0;
        int cpCodeLen = 0;
        int nLen = 0;
        String strCPCodeV = strCPCode.trim();
        String strKeyV = strKey.trim();
        byte[] pDialCipherData = null;
        byte[] pDialData = null;
        byte[] pDialDecodeData = null;
        byte[] pPlainBufferDigest = null;
        byte[] pCPCodeKey_Digest = null;
        byte[] K_Digest = null;
        byte[] pKey_Digest = null;
        byte[] I_Digest = null;

        try {
            pDialCipherData = decodeBase64(strCipherData); // BASE64 디코딩

            if (pDialCipherData != null && checkHeader(pDialCipherData) == SUCCESS) {
                nLen = pDialCipherData.length;

                // 헤더(3) + CPCode + PlainBufferDigest(32) + CPCode_Key_Digest(32) + K_Digest(48) + 암호화 데이터
                cpCodeLen = pDialCipherData[2];
                src_idx = 3 + cpCodeLen;

                // At least one ciphertext byte has to follow the fixed parts; otherwise the result
                // is ERR_INVALID_DATA.
                if (nLen > (3 + cpCodeLen + 32 + 32 + 48)) {

                    pPlainBufferDigest = new byte[32];
                    for (int i = 0; i < 32; i++) {
                        pPlainBufferDigest[i] = pDialCipherData[src_idx];
                        src_idx++;
                    }

                    pCPCodeKey_Digest = new byte[32];
                    for (int i = 0; i < 32; i++) {
                        pCPCodeKey_Digest[i] = pDialCipherData[src_idx];
                        src_idx++;
                    }

                    K_Digest = new byte[48];
                    for (int i = 0; i < 48; i++) {
                        K_Digest[i] = pDialCipherData[src_idx];
                        src_idx++;
                    }

                    // CPCode + Key 의 sha256 비교
                    if (digestsEqual(pCPCodeKey_Digest, sha256(strCPCodeV + strKeyV))) {
                        // The key and IV are the two halves of the SHA-256 of the key's SHA-256
                        // digest.
                        pKey_Digest = sha256(sha256(strKeyV));
                        byte[] AES_128_Key = new byte[16];
                        byte[] AES_128_IV = new byte[16];
                        for (int i = 0; i < 16; i++) {
                            AES_128_Key[i] = pKey_Digest[i];
                            AES_128_IV[i] = pKey_Digest[i + 16];
                        }

                        // K_Digest 를 I_Digest 로 복호화
                        I_Digest = aesDecrypt(AES_128_Key, AES_128_IV, K_Digest);

                        if (I_Digest != null) {
                            // Everything after the 48-byte K_Digest is the ciphertext.
                            int nDataLen = nLen - src_idx;
                            pDialData = new byte[nDataLen];
                            for (int i = 0; i < nDataLen; i++) {
                                pDialData[i] = pDialCipherData[src_idx];
                                src_idx++;
                            }

                            byte[] AES_128_Key2 = new byte[16];
                            byte[] AES_128_IV2 = new byte[16];
                            for (int i = 0; i < 16; i++) {
                                AES_128_Key2[i] = I_Digest[i];
                                AES_128_IV2[i] = I_Digest[i + 16];
                            }

                            pDialDecodeData = aesDecrypt(AES_128_Key2, AES_128_IV2, pDialData);

                            if (pDialDecodeData != null) {
                                // 위변조 검증
                                if (digestsEqual(pPlainBufferDigest, sha256(pDialDecodeData))) {
                                    // 시간(12) ^ IP(15) ^ 데이터
                                    String strPlain = new String(pDialDecodeData, "euc-kr");
                                    // For "yyMMddHHmmss^<15 chars>^DATA", index 12 and index 28
                                    // must be carets, and the data starts at index 29.
                                    if (pDialDecodeData.length >= 29 && strPlain.charAt(12) == '^' && strPlain.charAt(28) == '^') {
                                        cipherDateTime = strPlain.substring(0, 12);
                                        cipherIpAddress = strPlain.substring(13, 28);
                                        plainData = strPlain.substring(29);
                                    } else {
                                        iReturn = ERR_INVALID_DATA;
                                    }
                                } else {
                                    iReturn = ERR_INTEGRITY;
                                }
                            } else {
                                iReturn = ERR_PROCESSING;
                            }
                        } else {
                            iReturn = ERR_INVALID_DATA;
                        }
                    } else {
                        iReturn = ERR_SIGNATURE;
                    }

                } else {
                    iReturn = ERR_INVALID_DATA;
                }

            } else {
                iReturn = ERR_INVALID_DATA;
            }

        } catch (Exception e) {
            iReturn = ERR_PROCESSING;
        }

        return iReturn;
    }

    public String getVNumber() {
        return vNumber;
    }

    public String getName() {
        return name;
    }

    /**
     * The NAME value read with the size adjustment of getFieldAdjusted.
     */
    public String getName2() {
        return name2;
    }

    public String getDupInfo() {
        return dupInfo;
    }

    public String getAgeCode() {
        return ageCode;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public String getCPRequestNO() {
        return cpRequestNo;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getNationalInfo() {
        return nationalInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public String getCoInfo1() {
        return coInfo1;
    }

    public String getCoInfo2() {
        return coInfo2;
    }

    public String getCIUpdate() {
        return ciUpdate;
    }

    public String getCipherDateTime() {
        return cipherDateTime;
    }

    /**
     * Trimming removes the space padding that getLocalAddressPadded adds.
     */
    public String getCipherIPAddress() {
        return cipherIpAddress.trim();
    }

    /**
     * Looks up any field in the last decoded payload. It returns null when the payload is empty or
     * the name is absent.
     */
    public String getIPINInfo(String infoName) {
        return getField(plainData, infoName);
    }

    public String getPlainData() {
        return plainData;
    }

    /**
     * Decodes a fixed sample envelope with a sample CP code and password, then prints the name
     * fields and the returned code.
     */
    public static void main(String[] args) {
        IPIN2Client iPIN2Client = new IPIN2Client();
        String pwd = "00000000";//cp ipin에서 발급된 비밀번호

        String strCipherData = "AgAEWjk5OVRqvwX5UTnNQpC0oI9+iHzVndRLvQc5A0YE840qHAkNelhfRiIHMyLSlTzAe6ZDwyWUMJC+JHBNH4AWS3u1ZxSIT7ardTmn2gG3ndFpqOaoCXbgMYaJuMxj8lgfl86of0gnDAHjRqd1XRBUy0gsW8II5dFCTAjMStLA5Vxu99xWLis987p5Y4o4FssgzYqzKCYpTEUXbW7vOUH2UIuTktC3yo6bi5b159DU1YjuFwmLpGegfNqlrmGR6EmsNaQughyU7ZaJquU79VO4yAki4mSzPP8nBiddPRo+AbyNY6v2i9iBgahT8ab9Ug8QAwaGE0VcAp2Z9aVGpuMzZl9Duv7czNIQnNwG5/Sf+obNoO2ziRvqxJ8RSxbIVZ0kN1jzkKU1xrcyTxbnwmfWQeDTV+nxsT/jPQeOfQsLfM7hAb4KgJALDFhx6hWpf6IZR8sjB15t94p1xWaoz9Llr5jX264klFGa/02ae+4oulOvZ2pi2rYSxb14ox6lyoJ35CKDD6wLr3H0149vdQi+AMlath/w4EL66EITVT3rKOh3RHX/hB9sQKKKwb5YXoJ93jkgev8VSepDw1O8RucYE/jhCojLJmqG+C4xcYKP511uMY4ic+phJDoygFfSg1UtrBH/f3RkvnQ9jb2riCX7ZtqY/lh0dAbvWauCEAWnOmrwh5M2/hkwzpVRpptI3K6/REn9GdS4kVRhDL+l6TkOalKwAU/iSZetk1RULQATgxClSvy1CNP/AEYaxCiZNn8MEUo1lw==";

        int iReturn = iPIN2Client.fnResponse("Z999", pwd, strCipherData);

        // Compares the payload's RESULT_CODE, returned by fnResponse, with 1, not with the local
        // SUCCESS constant of 0.
        if (iReturn == 1) {

             String strRetTemp = iPIN2Client.getVNumber();

             String strUserName = iPIN2Client.getName(); //이름
             System.out.println("strUserName" + strUserName);

             String strUserName2 = iPIN2Client.getName2(); //이름
             System.out.println("strUserName2" + strUserName2);

             String strDupInfo = iPIN2Client.getDupInfo(); //중복가입확인값
             System.out.println("strDupInfo" + strDupInfo);

             strRetTemp = iPIN2Client.getAgeCode();                          //연령코드
             strRetTemp = iPIN2Client.getGenderCode();                      //성별코드
             strRetTemp = iPIN2Client.getCPRequestNO();                     //CP 요청번호
             strRetTemp = iPIN2Client.getBirthDate();
             strRetTemp = iPIN2Client.getNationalInfo();                    //내외국인정보

             strRetTemp = iPIN2Client.getCipherIPAddress();                 //암호화 모듈 IP
             strRetTemp = iPIN2Client.getCipherDateTime();                  //암호화 모듈 시간

             strRetTemp = iPIN2Client.getAuthInfo();
             strRetTemp = iPIN2Client.getCoInfo1();
             strRetTemp = iPIN2Client.getCoInfo2();
             strRetTemp = iPIN2Client.getCIUpdate();
        }  else if (iReturn == iPIN2Client.ERR_SYSTEM) {

            System.out.println("인증 실패 : 복호화 시스템 오류<br><br>");

        } else if (iReturn == iPIN2Client.ERR_PROCESSING) {

            System.out.println("인증 실패 : 복호화 처리중 오류<br><br>");

        } else if (iReturn == iPIN2Client.ERR_INTEGRITY) {

            System.out.println("인증 실패 : 복호화 위변조 검증 실패<br><br>");

        } else if (iReturn == iPIN2Client.ERR_INVALID_DATA) {

            System.out.println("인증 실패 : 유효하지 않은 암호화 데이터<br><br>");

        }

        // Prints the returned code whatever its value, including codes without a message above.
        System.out.println( "iReturn " + iReturn ); //모든 결과값 리턴
    }

    /**
     * Return codes of fnRequest, fnDecode and fnResponse. These are non-static finals, so they are
     * reached through an instance.
     */
    final int SUCCESS = 0;
    final int ERR_SYSTEM = -1;
    final int ERR_REQUEST = -2;
    final int ERR_UNUSED_3 = -3;
    final int ERR_PROCESSING = -4;
    final int ERR_INTEGRITY = -5;
    final int ERR_INVALID_DATA = -6;
    final int ERR_VERSION = -7;
    final int ERR_EMPTY_DATA = -8;
    final int ERR_INPUT = -9;
    final int ERR_SIGNATURE = -12;
    final int ERR_REQUEST_NO_MISMATCH = -13;

    // BASE64 인코딩/디코딩
    private static byte[] BASE64_ALPHABET =
            {
                    (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
                    (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
                    (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
                    (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
                    (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
                    (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
                    (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
                    (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
                    (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
                    (byte) '/'
            };

    /**
     * Reverse lookup from an ASCII character to its 6-bit value. Entries outside the alphabet,
     * including '=', stay 0.
     */
    private static byte[] BASE64_INDEX = new byte[128];

    static {
        // Static initializers run in textual order, so BASE64_ALPHABET is already filled when this
        // loop reads it.
        for (int i = 0; i < BASE64_ALPHABET.length; i++)
            BASE64_INDEX[BASE64_ALPHABET[i]] = (byte) i;
    }

}
