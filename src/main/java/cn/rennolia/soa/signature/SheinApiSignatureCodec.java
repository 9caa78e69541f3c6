/*
 * Signs and checks request signatures built from a caller name, a millisecond timestamp and a
 * request path using HMAC-SHA256. The Client methods join these as name&timestamp&path and draw
 * one five-character random prefix. For each secret they key the HMAC with that secret plus the
 * prefix and emit prefix + Base64(hex digest), joining the segments with commas. The Server
 * methods read the three values from request headers, check the timestamp lies within the allowed
 * window, and recompute the same string for each received segment and each configured secret until
 * one matches exactly. Both sides share the static properties holder, which supplies the sender
 * name, default secret and time window.
 */
package cn.rennolia.soa.signature;

import cn.rennolia.soa.signature.exception.SignatureVerifyException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SheinApiSignatureCodec {

    private static final Logger log = LoggerFactory.getLogger(SheinApiSignatureCodec.class);
    // 实例
    public static final SheinApiSignatureCodec INSTANCE = new SheinApiSignatureCodec();
    /**
     * 加密算法
     */
    private static final String HMAC_SHA256 = "HmacSHA256";
    /**
     * 连接符
     */
    private static final String AND = "&";

    /**
     * 随机数的长度
     */
    public static final Integer RANDOM_KEY_LENGTH = 5;

    /**
     * Default allowed clock skew in milliseconds; it is the initial timeDiff of a new
     * SignatureProps and the value resolveTimeDiff falls back to when the holder is null.
     */
    public static final Long TIME_DIFF_DEFAULT = 30000L;

    /**
     * 配置项
     */
    private static SignatureProps properties;

    static {
        // Starts with empty props so Client and Server reads find a holder; sysName and privateKey
        // stay null until set.
        properties = new SignatureProps();
    }

    public static SignatureProps getProperties() {
        return properties;
    }

    /**
     * Replaces the configuration for every caller of Client and Server, since the field is static;
     * set it before computing signatures from configured values.
     */
    public static void setProperties(SignatureProps properties) {
        SheinApiSignatureCodec.properties = properties;
    }

    public static class Client {

        /**
         * 计算签名
         */
        public static String computeSignature(String requestPath) {
            // Uses the configured sysName and secret with the current clock; the secret goes
            // through the String overload, which splits it into comma-separated keys.
            return computeSignature(requestPath, properties.getSysName(), properties.getPrivateKey(), System.currentTimeMillis());
        }

        /**
         * 计算签名
         */
        public static String computeSignature(String requestPath, long timestamp) {
            return computeSignature(requestPath, properties.getSysName(), properties.getPrivateKey(), timestamp);
        }

        /**
         * 计算签名
         */
        public static String computeSignature(String requestPath, String privateKey, long timestamp) {
            // String.split drops trailing empty entries, so "k1,k2," yields two keys.
            String[] splitPrivateKeyArr = privateKey.split(",");
            return computeSignature(requestPath, properties.getSysName(), splitPrivateKeyArr, timestamp);
        }

        /**
         * 计算签名
         * @param requestPath 请求路径
         */
        public static String computeSignature(String requestPath, String clientSysName, String privateKey, long timestamp) {
            String[] splitPrivateKeyArr = privateKey.split(",");
            return computeSignature(requestPath, clientSysName, splitPrivateKeyArr, timestamp);
        }

        /**
         * 计算签名
         */
        public static String computeSignature(String requestPath, String clientSysName, String[] privateKeyArr, long timestamp) {

            // These are null checks only; an empty name or path is still signed.
            assertNotNull(clientSysName, "调用方的系统名不能为空");
            assertNotNull(requestPath, "请求路径不能为空");
            assertNotEmpty(privateKeyArr, "密钥不能为空");

            // Example: sysName "app", timestamp 1000 and path "/a" give "app&1000&/a"; Server
            // builds the identical string, so field order and separator must match on both sides.
            StringBuilder signStringSb = new StringBuilder();
            signStringSb.append(clientSysName);
            signStringSb.append(AND);
            signStringSb.append(timestamp);
            signStringSb.append(AND);
            signStringSb.append(requestPath);
            String signString = signStringSb.toString();

            // 生产5位随机数
            String randomKey = SheinApiSignatureCodec.randomString(RANDOM_KEY_LENGTH);

            String signature;
            String signatureFinal = "";

            for (int i = 0; i < privateKeyArr.length; i++) {
                // Appending the prefix to the secret changes the HMAC key on each call, which is
                // why Server takes the prefix from the received signature to rebuild the key.
                String secretKeyFinal = privateKeyArr[i] + randomKey;
                String signatureAfterHash = SheinApiSignatureCodec.hmacSha256(signString, secretKeyFinal);
                // Base64 encodes the 64-character lowercase hex text, not the raw 32 digest bytes:
                // 64 bytes become 88 Base64 characters, so each segment is 5 + 88 = 93 characters.
                String signatureAfterBase64 = Base64.getEncoder().encodeToString(signatureAfterHash.getBytes(StandardCharsets.UTF_8));

                signature = randomKey + signatureAfterBase64;
                signatureFinal += signature;
                // The comma goes only between segments, so two keys give "pppppAAA…,pppppBBB…"
                // with no trailing comma.
                if (i < privateKeyArr.length - 1) {
                    signatureFinal += ",";
                }
            }

            return signatureFinal;
        }

        /**
         * 计算签名
         */
        public static String computeSignature(String requestPath, String clientSysName, List<String> privateKeyList, long timestamp) {

            // Same algorithm as the array overload; the two must stay in step or the output would
            // depend on which collection type the caller passes.
            assertNotNull(clientSysName, "调用方的系统名不能为空");
            assertNotNull(requestPath, "请求路径不能为空");
            assertNotEmpty(privateKeyList, "密钥不能为空");

            StringBuilder signStringSb = new StringBuilder();
            signStringSb.append(clientSysName);
            signStringSb.append(AND);
            signStringSb.append(timestamp);
            signStringSb.append(AND);
            signStringSb.append(requestPath);
            String signString = signStringSb.toString();

            // 生产5位随机数
            String randomKey = SheinApiSignatureCodec.randomString(RANDOM_KEY_LENGTH);

            String signature;
            String signatureFinal = "";

            for (int i = 0; i < privateKeyList.size(); i++) {
                String secretKeyFinal = privateKeyList.get(i) + randomKey;
                String signatureAfterHash = SheinApiSignatureCodec.hmacSha256(signString, secretKeyFinal);
                String signatureAfterBase64 = Base64.getEncoder().encodeToString(signatureAfterHash.getBytes(StandardCharsets.UTF_8));

                signature = randomKey + signatureAfterBase64;
                signatureFinal += signature;
                if (i < privateKeyList.size() - 1) {
                    signatureFinal += ",";
                }
            }

            return signatureFinal;
        }

    }

    public static class Server {

        /**
         * 验证签名
         */
        public static boolean verifySignature(String signature, String requestPath, String clientSysName, long requestTimestamp, String privateKey) {

            if (privateKey == null || privateKey.length() == 0) {
                log.warn("没有配置密钥，直接通过签名校验");
                return true;
            }

            if (signature == null || signature.length() == 0) {
                throw new SignatureVerifyException(SignatureConst.NO_SIGNATURE, "x-lt-signature不能为空或格式错误");
            }

            if (clientSysName == null || clientSysName.length() == 0) {
                throw new SignatureVerifyException(SignatureConst.NO_ID, "x-lt-openKeyId不能为空或格式错误");
            }

            // Example: timeDiff 30000, now 100000 and timestamp 65000 give an age of 35000,
            // outside ±30000, so the request is rejected as expired; timestamps ahead of the clock
            // are bounded the same way.
            long timeDiff = resolveTimeDiff();
            long requestAge = System.currentTimeMillis() - requestTimestamp;
            if (requestAge > timeDiff || requestAge < -timeDiff) {
                throw new SignatureVerifyException(SignatureConst.EXPIRED_TIMESTAMP, "x-lt-timestamp请求时间戳已失效");
            }

            // The limit -1 keeps empty segments, so "a," gives two entries, each tried in turn;
            // the keys are split without a limit, so trailing empty keys are dropped.
            String[] signatureArr = signature.split(",", -1);
            String[] privateKeyArr = privateKey.split(",");

            boolean isSignatureOk = false;
            String signatureFinal;

            for (int i = 0; i < signatureArr.length; i++) {
                String signatureAfterBase64 = "";

                StringBuilder signStringSb = new StringBuilder();
                signStringSb.append(clientSysName);
                signStringSb.append(AND);
                signStringSb.append(requestTimestamp);
                signStringSb.append(AND);
                signStringSb.append(requestPath);
                String signString = signStringSb.toString();

                // The first five characters are the random prefix; a segment shorter than five is
                // used whole and cannot equal a full-length recomputation.
                String randomKey = signatureArr[i].substring(0, Math.min(RANDOM_KEY_LENGTH, signatureArr[i].length()));

                // Every configured key is tried against this segment, so several keys can be valid
                // at once: any segment matching any key passes.
                for (String key : privateKeyArr) {
                    String secretKeyFinal = key + randomKey;
                    String signatureAfterHash = hmacSha256(signString, secretKeyFinal);
                    signatureAfterBase64 = Base64.getEncoder().encodeToString(signatureAfterHash.getBytes(StandardCharsets.UTF_8));

                    signatureFinal = randomKey + signatureAfterBase64;
                    // The comparison is exact string equality on prefix plus Base64 text, so case
                    // and padding must match.
                    isSignatureOk = signatureFinal.equals(signatureArr[i]);
                    if (isSignatureOk) {
                        return true;
                    }
                }

                // Only after the last segment fails does verification throw ERR_SIGNATURE; a
                // failing earlier segment just moves on to the next one.
                if (i == signatureArr.length - 1) {
                    throw new SignatureVerifyException(SignatureConst.ERR_SIGNATURE, "签名错误:" + signatureArr[i]);
                }

            }

            return isSignatureOk;
        }

        /**
         * 校验签名。
         * @return 不报错，即校验通过。反之校验不通过。
         */
        public static boolean verifySignature(HttpServletRequest httpRequest, List<String> privateKeyList) throws SignatureVerifyException {

            // Each key is tried through the header overload; exceptions from all but the last key
            // are swallowed, so the error the caller sees is the one raised for the last key.
            assertNotEmpty(privateKeyList, "没有提供密钥");

            boolean isSignatureOk = false;

            int size = privateKeyList.size();
            for (int i = 0; i < size; i++) {
                try {
                    // A key that does not match normally surfaces as a SignatureVerifyException,
                    // caught below, rather than as false.
                    isSignatureOk = verifySignature(httpRequest, privateKeyList.get(i));
                    if (isSignatureOk) {
                        return isSignatureOk;
                    }
                } catch (Exception ex) {
                    if (i == size - 1) {
                        throw ex;
                    }
                }
            }

            return isSignatureOk;
        }

        /**
         * 校验签名。
         * @return 不报错，即校验通过。反之校验不通过。
         * @throws SignatureVerifyException
         */
        public static boolean verifySignature(HttpServletRequest httpRequest, String privateKey) throws SignatureVerifyException {

            assertNotNull(privateKey, "没有提供密钥");

            // The caller name, timestamp and signature come from the x-lt-* headers; the path is
            // the request URI, which excludes the query string, so clients must sign the path
            // without it.
            String userName = httpRequest.getHeader(SignatureConst.HEADER_USER);
            String timestamp = httpRequest.getHeader(SignatureConst.HEADER_TIME);
            String signature = httpRequest.getHeader(SignatureConst.HEADER_SIGNATURE);
            String requestPath = httpRequest.getRequestURI();

            if (userName == null || userName.length() == 0) {
                throw new SignatureVerifyException(SignatureConst.NO_ID, "x-lt-openKeyId不能为空");
            }

            if (timestamp == null || timestamp.length() == 0) {
                throw new SignatureVerifyException(SignatureConst.NO_TIMESTAMP, "x-lt-timestamp不能为空");
            }

            // A signature shorter than the five-character prefix is rejected before any hashing.
            if (signature == null || signature.length() < RANDOM_KEY_LENGTH) {
                throw new SignatureVerifyException(SignatureConst.NO_SIGNATURE, "x-lt-signature不能为空或格式错误");
            }

            long reqTimestamp;

            // The timestamp header must be a decimal long in milliseconds; any other text becomes
            // ERR_TIMESTAMP instead of a NumberFormatException.
            try {
                reqTimestamp = Long.parseLong(timestamp);
            } catch (NumberFormatException e) {
                throw new SignatureVerifyException(SignatureConst.ERR_TIMESTAMP, "x-lt-timestamp请求时间戳不合法");
            }

            return verifySignature(signature, requestPath, userName, reqTimestamp, privateKey);
        }



        /**
         * Reads the window from the shared props and uses TIME_DIFF_DEFAULT only when the holder
         * itself is null.
         */
        private static Long resolveTimeDiff() {
            if (properties != null) {
                return properties.getTimeDiff();
            }
            return TIME_DIFF_DEFAULT;
        }
    }

    /**
     * These checks throw IllegalArgumentException, so callers see bad arguments separately from
     * SignatureVerifyException.
     */
    private static void assertNotNull(Object obj, String msg) {
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    private static void assertNotEmpty(Collection obj, String msg) {
        if (obj == null || obj.size() == 0) {
            throw new IllegalArgumentException(msg);
        }
    }

    private static void assertNotEmpty(String[] obj, String msg) {
        if (obj == null || obj.length == 0) {
            throw new IllegalArgumentException(msg);
        }
    }

    /** HmacSHA256加密 */
    private static String hmacSha256(String message, String secret) {
        String hash = "";
        try {
            // A new Mac is created per call, so no Mac state is shared between threads.
            Mac mac = Mac.getInstance(HMAC_SHA256);
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256);
            mac.init(secretKey);
            byte[] bytes = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // The digest becomes 64 lowercase hex characters before Base64, the same form Server
            // recomputes.
            hash = byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            log.error("HmacSHA256 error : {}", e.getMessage(), e);
        }
        return hash;
    }

    /**
     * 字节数组转16进制字符串
     */
    private static String byteArrayToHexString(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String tmp;
        for (int n = 0; b != null && n < b.length; n++) {
            // Masking with 0xFF maps the signed byte to 0..255, so byte -1 gives "ff"; a single
            // digit such as 10 → "a" is padded to "0a", keeping two characters per byte.
            tmp = Integer.toHexString(b[n] & 0XFF);
            if (tmp.length() == 1) {
                hs.append('0');
            }
            hs.append(tmp);
        }
        return hs.toString().toLowerCase();
    }

    /**
     *  获取随机混合字符串
     * @param length 所需长度
     * @return 给定长度的随机数字/英文字母组合的字符串
     */
    private static String randomString(int length){
        // 生成的字符串范围
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // The 62 letters and digits are picked uniformly by nextInt(62), so a five-character
        // prefix has 62^5 possible values.
        int range = str.length();
        Random random = ThreadLocalRandom.current();
        // 构造一个string buffer用于容纳生成的字符串
        StringBuffer sb=new StringBuffer();
        for (int i=0;i<length;i++){
            int number=random.nextInt(range);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

}
