/*
 * Checks IPIN2Client against SAMPLE, a fixed sealed response for CP code Z999 and password
 * 00000000. It also checks the request-number format and the negative code each failure gives.
 * changeByte flips one bit of the decoded sample, so each check can be hit alone without building
 * a new response. errorPaths reuses one client across calls. This shows that a failed call after a
 * successful one leaves empty getters, not the earlier values.
 */
package Alvanix.Check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class IPIN2ClientTest {
    // main 에 들어 있는 샘플 응답 (CP 코드 Z999, 비밀번호 00000000)
    static final String SAMPLE = "AgAEWjk5OVRqvwX5UTnNQpC0oI9+iHzVndRLvQc5A0YE840qHAkNelhfRiIHMyLSlTzAe6ZDwyWUMJC+JHBNH4AWS3u1ZxSIT7ardTmn2gG3ndFpqOaoCXbgMYaJuMxj8lgfl86of0gnDAHjRqd1XRBUy0gsW8II5dFCTAjMStLA5Vxu99xWLis987p5Y4o4FssgzYqzKCYpTEUXbW7vOUH2UIuTktC3yo6bi5b159DU1YjuFwmLpGegfNqlrmGR6EmsNaQughyU7ZaJquU79VO4yAki4mSzPP8nBiddPRo+AbyNY6v2i9iBgahT8ab9Ug8QAwaGE0VcAp2Z9aVGpuMzZl9Duv7czNIQnNwG5/Sf+obNoO2ziRvqxJ8RSxbIVZ0kN1jzkKU1xrcyTxbnwmfWQeDTV+nxsT/jPQeOfQsLfM7hAb4KgJALDFhx6hWpf6IZR8sjB15t94p1xWaoz9Llr5jX264klFGa/02ae+4oulOvZ2pi2rYSxb14ox6lyoJ35CKDD6wLr3H0149vdQi+AMlath/w4EL66EITVT3rKOh3RHX/hB9sQKKKwb5YXoJ93jkgev8VSepDw1O8RucYE/jhCojLJmqG+C4xcYKP511uMY4ic+phJDoygFfSg1UtrBH/f3RkvnQ9jb2riCX7ZtqY/lh0dAbvWauCEAWnOmrwh5M2/hkwzpVRpptI3K6/REn9GdS4kVRhDL+l6TkOalKwAU/iSZetk1RULQATgxClSvy1CNP/AEYaxCiZNn8MEUo1lw==";
    static final String SAMPLE_REQUEST_NO = "IPIN_Z9992012082109414031868";

    @Test
    void mainPrintsTheSampleResult() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured as UTF-8 so the Korean text compares exactly. The finally block
        // restores System.out even if main throws, so later tests don't write into this buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            IPIN2Client.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("strUserName정경복"), printed);
        assertTrue(printed.contains("iReturn 1"), printed);
    }

    @Test
    void requestNumberIsPrefixTimeAndRandom() {
        String requestNo = new IPIN2Client().getRequestNO("Z999");
        // The pattern requires "IPIN_" plus the CP code, then exactly 17 digits. After those comes
        // a number from 0 to 99 with no leading zero, so a tail of "0" or "42" matches but "07"
        // does not.
        assertTrue(requestNo.matches("IPIN_Z999\\d{17}(0|[1-9]\\d?)"), requestNo);
    }

    @Test
    void fnDecodeOpensTheSample() {
        IPIN2Client client = new IPIN2Client();
        assertEquals(0, client.fnDecode("Z999", "00000000", SAMPLE));
        // Fields are stored as a byte length, a colon, then the text. "11:RESULT_CODE" is the
        // 11-character name and "1:1" is its one-character value. This is the same layout
        // sealResponse writes.
        assertTrue(client.getPlainData().startsWith("11:RESULT_CODE1:1"), client.getPlainData());
        // getIPINInfo looks a field up by name, and this one comes back still percent-encoded.
        assertEquals("%EC%A0%95%EA%B2%BD%EB%B3%B5", client.getIPINInfo("UTF8_NAME"));
        assertEquals("127.0.0.1", client.getCipherIPAddress());
    }

    @Test
    void errorPaths() {
        IPIN2Client client = new IPIN2Client();
        // ERR_INPUT
        assertEquals(-9, client.fnRequest(" ", "00000000", "1", SAMPLE_REQUEST_NO));
        assertEquals(-9, client.fnRequest("Z999", "", "1", SAMPLE_REQUEST_NO));
        assertEquals(-9, client.fnRequest("Z999", "00000000", "1", ""));
        assertEquals(-9, client.fnDecode("", "00000000", SAMPLE));
        assertEquals(-9, client.fnDecode("Z999", " ", SAMPLE));

        // ERR_SIGNATURE, ERR_INVALID_DATA (버전), ERR_INTEGRITY (평문 digest 는 헤더 3 + CP 코드 4 뒤)
        assertEquals(-12, client.fnResponse("Z999", "00000001", SAMPLE));
        // Flipping the low bit of the first decoded byte changes the version byte while leaving
        // the rest intact.
        assertEquals(-6, client.fnResponse("Z999", "00000000", changeByte(0)));
        assertEquals(-5, client.fnResponse("Z999", "00000000", changeByte(3 + 4)));

        // 요청번호 대조
        assertEquals(-13, client.fnResponse("Z999", "00000000", SAMPLE, "IPIN_Z9992012082109414031869"));
        // After a request-number mismatch the getter returns an empty string, not null, so a
        // rejected response exposes no request number.
        assertEquals("", client.getCPRequestNO());
        assertEquals(1, client.fnResponse("Z999", "00000000", SAMPLE, SAMPLE_REQUEST_NO));
        assertEquals("정경복", client.getName());

        // 실패한 호출은 앞선 결과를 남기지 않는다
        assertEquals(-12, client.fnResponse("Z999", "00000001", SAMPLE));
        // The failed call resets both name getters to "" and does not keep the name from the
        // successful call just before.
        assertEquals("", client.getName());
        assertEquals("", client.getName2());
    }

    /**
     * The index counts decoded bytes, not Base64 characters. XOR with 1 flips only the low bit, so
     * index 7 changes the eighth byte and leaves the length unchanged.
     */
    private static String changeByte(int index) {
        byte[] data = Base64.getDecoder().decode(SAMPLE);
        data[index] ^= 1;
        return Base64.getEncoder().encodeToString(data);
    }
}
