/*
 * Keeps the signature check result per thread in a ThreadLocal: each thread reads PASS until a
 * value is set, and a set value stays with that thread until it is replaced.
 */
package cn.rennolia.soa.signature;

public class SignatureContext {

    private static final ThreadLocal<SignatureVerifyEnum> VERIFY_RESULT = ThreadLocal.withInitial(() -> SignatureVerifyEnum.PASS);

    /**
     * 获取当前请求的签名校验结果
     */
    public static SignatureVerifyEnum getSignatureVeirfyResult() {
        return VERIFY_RESULT.get();
    }

    /**
     * 设置当前请求的签名校验结果
     */
    public static void setSignatureVerifyResult(SignatureVerifyEnum verifyResult) {
        VERIFY_RESULT.set(verifyResult);
    }

}
