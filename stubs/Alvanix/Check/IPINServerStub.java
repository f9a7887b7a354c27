// IPIN 서버 대역(stand-in): 이 기계에서는 쓸 수 없는 IPIN 본인확인 서버 대신 테스트에서만 쓴다.
// 아무도 인증하지 않으며, IPIN2Client 의 코드대로 요청을 열고 응답을 봉인할 뿐이다.
package Alvanix.Check;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IPINServerStub {
    private static final Charset EUC_KR = Charset.forName("euc-kr");

    // fnRequest 가 봉인한 요청을 연다: "yyMMddHHmmss^IP(15)^serviceType^requestNo", 검증 실패 시 null
    public static String openRequest(String strCPCode, String strKey, String strCipherData) throws Exception {
        byte[] data = Base64.getDecoder().decode(strCipherData);
        int idx = 3 + data[2];
        byte[] plainDigest = Arrays.copyOfRange(data, idx, idx + 32);
        byte[] cpCodeKeyDigest = Arrays.copyOfRange(data, idx + 32, idx + 64);
        if (!Arrays.equals(cpCodeKeyDigest, sha256((strCPCode + strKey).getBytes()))) {
            return null;
        }
        byte[] i = aes(Cipher.DECRYPT_MODE, sha256(strKey.getBytes()), Arrays.copyOfRange(data, idx + 64, idx + 112));
        byte[] plain = aes(Cipher.DECRYPT_MODE, i, Arrays.copyOfRange(data, idx + 112, data.length));
        return Arrays.equals(plainDigest, sha256(plain)) ? new String(plain) : null;
    }

    // fnDecode 가 여는 형식으로 응답을 봉인한다; fields 는 이름, 값, 이름, 값 ...
    public static String sealResponse(String strCPCode, String strKey, Date dateTime, String strIP, String... fields) throws Exception {
        StringBuilder plain = new StringBuilder(new SimpleDateFormat("yyMMddHHmmss").format(dateTime));
        plain.append('^').append(String.format("%-15s", strIP)).append('^');
        for (String field : fields) {
            plain.append(field.getBytes(EUC_KR).length).append(':').append(field);
        }
        byte[] plainBytes = plain.toString().getBytes(EUC_KR);

        byte[] i = new byte[32];
        new SecureRandom().nextBytes(i);
        byte[] cpCode = strCPCode.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x02, 0x01, (byte) cpCode.length});
        out.write(cpCode);
        out.write(sha256(plainBytes));
        out.write(sha256((strCPCode + strKey).getBytes()));
        out.write(aes(Cipher.ENCRYPT_MODE, sha256(sha256(strKey.getBytes())), i));
        out.write(aes(Cipher.ENCRYPT_MODE, i, plainBytes));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] sha256(byte[] src) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(src);
    }

    // 키는 keyAndIV 의 앞 16 바이트, IV 는 뒤 16 바이트
    private static byte[] aes(int mode, byte[] keyAndIV, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyAndIV, 0, 16, "AES"), new IvParameterSpec(keyAndIV, 16, 16));
        return cipher.doFinal(data);
    }
}
