/*
 * Runs IPIN2Client through a full exchange with IPINServerStub. The client seals a request, and
 * the stub opens it and checks two of its fields. The stub then seals a response that the client
 * must open and parse. One client object and one request number are used for both halves, so
 * fnResponse can match the number the client issued.
 */
package Alvanix.Check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

// CP 페이지처럼 요청을 봉인하고, stubs/ 의 IPIN 서버 대역이 연 뒤 응답을 봉인한다
class IPIN2ClientRoundTripTest {
    @Test
    void requestThenResponse() throws Exception {
        IPIN2Client client = new IPIN2Client();
        // The number returned here is passed to both fnRequest and fnResponse, so the response is
        // checked against the request it answers.
        String requestNo = client.getRequestNO("A123");
        assertEquals(0, client.fnRequest("A123", "secret12", "S1", requestNo));

        // The opened request is caret-separated: time, padded IP, service type, request number.
        // openRequest returns null on a digest mismatch, and split would then throw a
        // NullPointerException.
        String[] request = IPINServerStub.openRequest("A123", "secret12", client.getCipherData()).split("\\^");
        assertEquals("S1", request[2]);
        assertEquals(requestNo, request[3]);

        // The time is fixed so the expected cipher date-time can be rebuilt with the same
        // yyMMddHHmmss pattern the stub writes.
        Date dateTime = new Date(1356000000000L);
        String response = IPINServerStub.sealResponse("A123", "secret12", dateTime, "10.1.2.3",
                "RESULT_CODE", "1", "CPREQUESTNO", requestNo, "NAME", "홍길동",
                "DUPINFO", "dup-info-value", "BIRTHDATE", "19800101");
        // Success is 1 from fnResponse but 0 from fnRequest, so each call's code must be checked
        // on its own terms.
        assertEquals(1, client.fnResponse("A123", "secret12", response, requestNo));
        assertEquals("홍길동", client.getName());
        assertEquals("dup-info-value", client.getDupInfo());
        assertEquals("19800101", client.getBirthDate());
        assertEquals(new SimpleDateFormat("yyMMddHHmmss").format(dateTime), client.getCipherDateTime());
        assertEquals("10.1.2.3", client.getCipherIPAddress());

        // RESULT_CODE 가 없는 응답은 ERR_INVALID_DATA
        response = IPINServerStub.sealResponse("A123", "secret12", dateTime, "10.1.2.3", "CPREQUESTNO", requestNo);
        assertEquals(-6, client.fnResponse("A123", "secret12", response, requestNo));
    }
}
