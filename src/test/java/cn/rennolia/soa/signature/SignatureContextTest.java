/*
 * Checks that SignatureContext keeps the verification result per thread. PASS is the default, and
 * a value set on this thread is not seen by another thread.
 */
package cn.rennolia.soa.signature;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SignatureContextTest {

    @Test
    void resultBelongsToItsThread() throws InterruptedException {
        assertEquals(SignatureVerifyEnum.PASS, SignatureContext.getSignatureVeirfyResult());
        SignatureContext.setSignatureVerifyResult(SignatureVerifyEnum.ERR_SIGNATURE);
        try {
            AtomicReference<SignatureVerifyEnum> other = new AtomicReference<>();
            Thread thread = new Thread(() -> other.set(SignatureContext.getSignatureVeirfyResult()));
            thread.start();
            thread.join();
            assertEquals(SignatureVerifyEnum.PASS, other.get());
            assertEquals(SignatureVerifyEnum.ERR_SIGNATURE, SignatureContext.getSignatureVeirfyResult());
        } finally {
            // Restores PASS so later tests running on this thread do not inherit ERR_SIGNATURE.
            SignatureContext.setSignatureVerifyResult(SignatureVerifyEnum.PASS);
        }
    }

}
