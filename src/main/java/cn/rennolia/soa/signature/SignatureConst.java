/*
 * Shared constants for request signing: the header names carrying caller id, timestamp and
 * signature, the integer codes given to SignatureVerifyException, a cache key name, a
 * signature-check path and a list of paths marked for ignoring.
 */
package cn.rennolia.soa.signature;

public class SignatureConst {
	
	/** 检查签名请求路径 */
	public static final String CHECK_SIGNATURE_PATH = "/shein/signature/check";

	/** 忽略路径 */
	public static final String[] IGNORE_PATH = {
			"/health",
			"/favicon.ico",
			"/prometheus",
			"/info",
			"/env",
			"/auditevents",
			"/beans",
			"/caches",
			"/conditions",
			"/configprops",
			"/flyway",
			"/heapdump",
			"/httptrace",
			"/integrationgraph",
			"/jolokia",
			"/logfile",
			"/loggers",
			"/liquibase",
			"/metrics",
			"/mappings",
			"/scheduledtasks",
			"/sessions",
			"/shutdown",
			"/threaddump",
			"/v2/api-docs",				// SWAGGER
			"/swagger-resources/configuration/security",
			"/swagger-resources/configuration/ui",
			"/swagger-resources",
			"/druid/header.html",
			"/druid/basic.json",
			"/druid/sql.json",
			"/druid/wall.json",
	};


	/** 全局缓存签名校验结果KEY值 */
	public static final String VERIFY_KEY = "SIGNATURE_VERIFY_RESULT";

	/**
	 * Codes 5501–5503 mark a missing header value; 5510–5512 mark a timestamp that does not parse,
	 * a timestamp outside the window, and a signature that matches no key.
	 */
	public static final Integer NO_ID = 5501;
	public static final Integer NO_SIGNATURE = 5502;

	public static final Integer NO_TIMESTAMP = 5503;
	public static final Integer ERR_TIMESTAMP = 5510;
	public static final Integer EXPIRED_TIMESTAMP = 5511;
	public static final Integer ERR_SIGNATURE = 5512;

	public static final Integer ERR_UNEXPECTED = 5520;

	/**
	 * Server.verifySignature reads these headers; the signature header may hold several
	 * comma-separated segments.
	 */
	public static final String HEADER_USER = "x-lt-openKeyId";
	public static final String HEADER_TIME = "x-lt-timestamp";
	public static final String HEADER_SIGNATURE = "x-lt-signature";

}
