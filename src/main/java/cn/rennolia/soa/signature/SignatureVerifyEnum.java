package cn.rennolia.soa.signature;

/**
 * 签名校验的结果
 */
public enum SignatureVerifyEnum {
    /** 通过 */
    PASS,
    /** 一般错误 */
    NO_SIGNATURE,
    /** 签名错误 */
    ERR_SIGNATURE,
}
