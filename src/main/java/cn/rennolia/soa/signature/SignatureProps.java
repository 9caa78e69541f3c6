/*
 * Mutable settings for the signing codec: the caller's system name used by Client, the time window
 * in milliseconds that Server compares against request age, and the secret, which may hold several
 * comma-separated keys.
 */
package cn.rennolia.soa.signature;

public class SignatureProps {

    /** 系统名称(Client) */
    private String sysName;
    /** 时间差 */
    private Long timeDiff = SheinApiSignatureCodec.TIME_DIFF_DEFAULT;
    /** 私钥(Server) */
    private String privateKey;

    public String getSysName() {
        return sysName;
    }
    public Long getTimeDiff() {
        return timeDiff;
    }
    public String getPrivateKey() {
        return privateKey;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    public void setTimeDiff(Long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

}
