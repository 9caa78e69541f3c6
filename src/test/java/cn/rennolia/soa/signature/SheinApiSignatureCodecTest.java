/*
 * Exercises the signing codec from both sides. Client builds comma-separated signatures, one part
 * per key. Server checks either raw values or the headers of a mock GET request, and reports each
 * failure as a SignatureVerifyException whose code names the cause. Configuration is static and
 * shared, set through SheinApiSignatureCodec.setProperties, so any test that changes it relies on
 * the after-each reset. Small helpers build requests with optional headers and assert the thrown
 * code.
 */
package cn.rennolia.soa.signature;

import cn.rennolia.soa.signature.SheinApiSignatureCodec.Client;
import cn.rennolia.soa.signature.SheinApiSignatureCodec.Server;
import cn.rennolia.soa.signature.exception.SignatureVerifyException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class SheinApiSignatureCodecTest {

    private static final String PATH = "/api/order/list";
    private static final String SYS = "order-service";

    /**
     * Properties are static, so a shrunken time window or a changed key list would otherwise leak
     * into the next test; a fresh SignatureProps restores the defaults.
     */
    @AfterEach
    void resetProperties() {
        SheinApiSignatureCodec.setProperties(new SignatureProps());
    }

    private static void useProperties(String sysName, String privateKey) {
        SignatureProps props = new SignatureProps();
        props.setSysName(sysName);
        props.setPrivateKey(privateKey);
        SheinApiSignatureCodec.setProperties(props);
    }

    /**
     * Fails both when nothing is thrown and when the thrown code differs, so a rejection for the
     * wrong reason still fails the test.
     */
    private static void assertCode(Integer code, Executable verify) {
        assertEquals(code, assertThrows(SignatureVerifyException.class, verify).getCode());
    }

    /**
     * A null argument leaves that header off the request, which is how the missing-header codes
     * are reached.
     */
    private static MockHttpServletRequest request(String sysName, String timestamp, String signature) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", PATH);
        if (sysName != null) request.addHeader(SignatureConst.HEADER_USER, sysName);
        if (timestamp != null) request.addHeader(SignatureConst.HEADER_TIME, timestamp);
        if (signature != null) request.addHeader(SignatureConst.HEADER_SIGNATURE, signature);
        return request;
    }

    @Test
    void serverTimeWindowComesFromSettings() {
        long now = System.currentTimeMillis();
        // Twenty seconds of age passes under the default window, while
        // serverRejectsRawValuesWithCodes shows sixty seconds does not, so the default window lies
        // between the two.
        String old = Client.computeSignature(PATH, SYS, "k1", now - 20000);
        assertTrue(Server.verifySignature(old, PATH, SYS, now - 20000, "k1"));

        // Mutates the shared properties object in place; the after-each reset undoes it. The same
        // signature and timestamp now fail only because the window shrank to one second, while 500
        // ms still fits.
        SheinApiSignatureCodec.getProperties().setTimeDiff(1000L);
        assertCode(SignatureConst.EXPIRED_TIMESTAMP, () -> Server.verifySignature(old, PATH, SYS, now - 20000, "k1"));
        String fresh = Client.computeSignature(PATH, SYS, "k1", now - 500);
        assertTrue(Server.verifySignature(fresh, PATH, SYS, now - 500, "k1"));
    }

    @Test
    void clientSignsWithSettings() {
        useProperties(SYS, "k1,k2");
        long now = System.currentTimeMillis();
        // Only the path and timestamp are given, so sysName and keys come from the settings; two
        // configured keys yield two comma-separated parts, and checking with k2 alone is enough.
        String signature = Client.computeSignature(PATH, now);
        assertEquals(2, signature.split(",").length);
        assertTrue(Server.verifySignature(signature, PATH, SYS, now, "k2"));
        // 不带时间戳的签名用当前时间，在签名前后的时间内找它
        String current = Client.computeSignature(PATH);
        boolean ok = false;
        // The upper bound is re-read on each pass, so the search covers every millisecond from
        // before signing up to the present; a wrong millisecond throws ERR_SIGNATURE, which is
        // swallowed so the loop can go on.
        for (long ts = now; !ok && ts <= System.currentTimeMillis(); ts++) {
            try {
                ok = Server.verifySignature(current, PATH, SYS, ts, "k2");
            } catch (SignatureVerifyException e) {
                // 不是这一毫秒
            }
        }
        assertTrue(ok);
        // An explicit key replaces the configured ones: k3 verifies, and a check against k1 and k2
        // fails with ERR_SIGNATURE.
        String withKey = Client.computeSignature(PATH, "k3", now);
        assertTrue(Server.verifySignature(withKey, PATH, SYS, now, "k3"));
        assertCode(SignatureConst.ERR_SIGNATURE, () -> Server.verifySignature(withKey, PATH, SYS, now, "k1,k2"));
    }

    @Test
    void clientSignsEachKeyWithHmacOfSysNameTimestampAndPath() throws Exception {
        // A fixed timestamp keeps the HMAC input stable, so the expected value can be rebuilt
        // exactly.
        long ts = 1700000000000L;
        String[] parts = Client.computeSignature(PATH, SYS, "k1,k2", ts).split(",");
        assertEquals(2, parts.length);
        // Both parts begin with the same five characters, which the lines below append to the key
        // before hashing.
        String prefix = parts[0].substring(0, 5);
        assertEquals(prefix, parts[1].substring(0, 5));

        // Rebuilds the second part by hand: HMAC-SHA256 keyed with "k2" plus the prefix over
        // sysName&timestamp&path, the digest as lower-case hex, that hex text Base64-encoded, and
        // the prefix put in front.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(("k2" + prefix).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((SYS + "&" + ts + "&" + PATH).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(prefix + Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8)), parts[1]);

        // The array and list forms of the keys must give the same part count as the
        // comma-separated string.
        assertEquals(2, Client.computeSignature(PATH, SYS, new String[]{"k1", "k2"}, ts).split(",").length);
        assertEquals(2, Client.computeSignature(PATH, SYS, Arrays.asList("k1", "k2"), ts).split(",").length);
    }

    @Test
    void clientRefusesMissingInput() {
        long ts = System.currentTimeMillis();
        // Null sysName, null path, and an empty key array or list all fail with
        // IllegalArgumentException rather than a coded SignatureVerifyException.
        assertThrows(IllegalArgumentException.class, () -> Client.computeSignature(PATH, null, "k1", ts));
        assertThrows(IllegalArgumentException.class, () -> Client.computeSignature(null, SYS, "k1", ts));
        assertThrows(IllegalArgumentException.class, () -> Client.computeSignature(PATH, SYS, new String[0], ts));
        assertThrows(IllegalArgumentException.class, () -> Client.computeSignature(PATH, SYS, Collections.<String>emptyList(), ts));
    }

    @Test
    void serverChecksRawValues() {
        long now = System.currentTimeMillis();
        String signature = Client.computeSignature(PATH, SYS, "k1,k2", now);
        // One matching key among several is enough: "x" matches nothing, but k2 matches the second
        // part.
        assertTrue(Server.verifySignature(signature, PATH, SYS, now, "x,k2"));
        // A null key argument still passes here, with the default settings in force.
        assertTrue(Server.verifySignature(signature, PATH, SYS, now, null));
    }

    @Test
    void serverRejectsRawValuesWithCodes() {
        long now = System.currentTimeMillis();
        String signature = Client.computeSignature(PATH, SYS, "k1", now);
        assertCode(SignatureConst.NO_SIGNATURE, () -> Server.verifySignature("", PATH, SYS, now, "k1"));
        assertCode(SignatureConst.NO_ID, () -> Server.verifySignature(signature, PATH, "", now, "k1"));
        // Sixty seconds off in either direction counts as expired, so future timestamps are
        // rejected as well as old ones.
        assertCode(SignatureConst.EXPIRED_TIMESTAMP, () -> Server.verifySignature(signature, PATH, SYS, now - 60000, "k1"));
        assertCode(SignatureConst.EXPIRED_TIMESTAMP, () -> Server.verifySignature(signature, PATH, SYS, now + 60000, "k1"));
        // Changing the path, the sysName or the key alone invalidates the signature, so each of
        // them is bound into it.
        assertCode(SignatureConst.ERR_SIGNATURE, () -> Server.verifySignature(signature, "/api/order/delete", SYS, now, "k1"));
        assertCode(SignatureConst.ERR_SIGNATURE, () -> Server.verifySignature(signature, PATH, "other-service", now, "k1"));
        assertCode(SignatureConst.ERR_SIGNATURE, () -> Server.verifySignature(signature, PATH, SYS, now, "k2"));
    }

    @Test
    void serverChecksRequestWithOneKey() {
        // Headers carry the timestamp as text, so it is kept as a string and parsed back for
        // signing.
        String now = String.valueOf(System.currentTimeMillis());
        String signature = Client.computeSignature(PATH, SYS, "k1", Long.parseLong(now));
        assertTrue(Server.verifySignature(request(SYS, now, signature), "k1"));

        assertCode(SignatureConst.NO_ID, () -> Server.verifySignature(request(null, now, signature), "k1"));
        assertCode(SignatureConst.NO_TIMESTAMP, () -> Server.verifySignature(request(SYS, null, signature), "k1"));
        // A short value such as "abcd" is reported as NO_SIGNATURE, not ERR_SIGNATURE.
        assertCode(SignatureConst.NO_SIGNATURE, () -> Server.verifySignature(request(SYS, now, "abcd"), "k1"));
        // A non-numeric timestamp gives ERR_TIMESTAMP, a different code from a missing one.
        assertCode(SignatureConst.ERR_TIMESTAMP, () -> Server.verifySignature(request(SYS, "yesterday", signature), "k1"));
        // The cast selects the single-key overload, since a bare null would be ambiguous with the
        // list form; a null key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Server.verifySignature(request(SYS, now, signature), (String) null));
    }

    @Test
    void serverChecksRequestAgainstKeyList() {
        String now = String.valueOf(System.currentTimeMillis());
        // Signed with k2 only, so the list passes only while it contains k2; an empty list is an
        // argument error, not a signature failure.
        MockHttpServletRequest request = request(SYS, now, Client.computeSignature(PATH, SYS, "k2", Long.parseLong(now)));
        assertTrue(Server.verifySignature(request, Arrays.asList("k1", "k2")));
        assertCode(SignatureConst.ERR_SIGNATURE, () -> Server.verifySignature(request, Arrays.asList("k1", "k3")));
        assertThrows(IllegalArgumentException.class, () -> Server.verifySignature(request, Collections.<String>emptyList()));
    }

}
