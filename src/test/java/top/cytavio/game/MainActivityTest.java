package top.cytavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow here applies it to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Stands in for the WebView provider's service-worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call returns a new controller whose settings getter yields null and whose client
         * setter ignores its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Compared character for character with the logged message, including the dash.
     */
    private static final String MISMATCH = "signature mismatch — NOT armed, allow (setup phase)";

    /**
     * Held so that tests can replace the signers or the signing info after setUp has run.
     */
    private PackageInfo packageInfo;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // Stands in for the device's installed WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Stands in for the package's signing certificate: one signer, not the trusted one.
        Application app = RuntimeEnvironment.getApplication();
        // The internal mutable record is the one the package manager serves to the app, so the
        // field writes below change what the activity reads.
        packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[] {new Signature("3001")});
    }

    private static MainActivity start() {
        // setup() drives create, start and resume in order; the assertion then confirms that no
        // signing case stopped the launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("RESUMED", activity.getLifecycle().getCurrentState().name());
        return activity;
    }

    private static void assertSecurityLog(int level, String message) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GFX-SECURITY");
        // Debug builds are expected to log nothing under this tag.
        if (BuildConfig.DEBUG) {
            assertEquals(List.of(), logs);
            return;
        }
        // Release builds must log exactly one entry under this tag.
        assertEquals(1, logs.size());
        assertEquals(level, logs.get(0).type);
        assertEquals(message, logs.get(0).msg);
        // Errors must carry a throwable and warnings must not: for example, level ERROR requires a
        // non-null throwable.
        assertEquals(level == Log.ERROR, logs.get(0).throwable != null);
    }

    @Test
    public void startsFullScreenEachTime() {
        // A second launch in the same test must end up in the same window state as the first.
        for (int run = 0; run < 2; run++) {
            MainActivity activity = start();
            assertNotNull(activity.getBridge());
            // The bridge's WebView must have loaded the local origin.
            assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
            Window window = activity.getWindow();
            assertFalse(window.decorFitsSystemWindows());
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            assertFalse(insets.isVisible(WindowInsets.Type.statusBars()));
            assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()));
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                window.getInsetsController().getSystemBarsBehavior());
            assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        }
    }

    @Test
    public void oneUntrustedSignerWarnsAndStarts() {
        start();
        assertSecurityLog(Log.WARN, MISMATCH);
    }

    @Test
    public void twoUntrustedSignersWarn() {
        // Two signers, neither trusted, still give only the one warning, not an error.
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[] {new Signature("3001"), new Signature("3002")});
        start();
        assertSecurityLog(Log.WARN, MISMATCH);
    }

    @Test
    public void missingSigningInfoLogsFailureAndStarts() {
        // With no signing info, the expected result is an error that carries a throwable, and the
        // activity still resumes.
        packageInfo.signingInfo = null;
        start();
        assertSecurityLog(Log.ERROR, "verify failed");
    }
}
