/*
 * Unchecked exception that carries an Integer error code with its message; the tests read it
 * through getCode and compare it with SignatureConst values.
 */
package cn.rennolia.soa.signature.exception;

/**
 * 签名校验异常，带有 SignatureConst 中的错误码
 */
public class SignatureVerifyException extends RuntimeException {

    /** 错误码 */
    private final Integer code;

    public SignatureVerifyException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

}
