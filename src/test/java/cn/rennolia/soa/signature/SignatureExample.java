/*
 * Runnable demo of one round trip. Static settings supply the sysName and two keys, the caller
 * signs a path and prints the three headers, and the server checks the signature with one key,
 * first on the right path and then on another.
 */
package cn.rennolia.soa.signature;

import cn.rennolia.soa.signature.exception.SignatureVerifyException;

/**
 * 示例：调用方计算签名，服务方校验签名
 */
public class SignatureExample {

    public static void main(String[] args) {
        SignatureProps props = new SignatureProps();
        props.setSysName("order-service");
        props.setPrivateKey("key-2026-a,key-2026-b");
        SheinApiSignatureCodec.setProperties(props);

        // 调用方：计算签名，放入请求头
        String path = "/api/order/list";
        long timestamp = System.currentTimeMillis();
        // The sysName and keys come from the settings, so this yields one comma-separated part per
        // configured key.
        String signature = SheinApiSignatureCodec.Client.computeSignature(path, timestamp);
        System.out.println(SignatureConst.HEADER_USER + ": " + props.getSysName());
        System.out.println(SignatureConst.HEADER_TIME + ": " + timestamp);
        System.out.println(SignatureConst.HEADER_SIGNATURE + ": " + signature);

        // 服务方：校验签名
        boolean ok = SheinApiSignatureCodec.Server.verifySignature(signature, path, props.getSysName(), timestamp, "key-2026-b");
        System.out.println("校验 " + path + ": " + (ok ? "通过" : "不通过"));

        // 同一签名用于其他路径，校验不通过
        try {
            // A failed check is reported by throwing, not by returning false, so the code and
            // message are read from the exception.
            SheinApiSignatureCodec.Server.verifySignature(signature, "/api/order/delete", props.getSysName(), timestamp, "key-2026-b");
        } catch (SignatureVerifyException e) {
            System.out.println("校验 /api/order/delete: " + e.getCode() + " " + e.getMessage());
        }
    }

}
