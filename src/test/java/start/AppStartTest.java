package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.klmsagent.common.KLMSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest as Android starts it: the Application, then the provider, which answers a call. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appAndProviderComeUpAndAnswer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KLMSApplication);
        Bundle answer = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.samsung.klmsagent.provider"), "IsEulaAcceptedOnDevice", null, null);
        assertFalse(answer.getBoolean("result", true));
    }
}
