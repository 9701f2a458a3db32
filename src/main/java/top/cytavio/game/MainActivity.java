/*
 * Turns the Capacitor bridge activity into a full-screen game window and, in release builds,
 * checks the app's signing certificates against a trusted fingerprint set. onCreate runs the base
 * setup, then the signature check, then hides the system bars and extends content into display
 * cutouts. The check only writes log entries, so its result never changes startup. sha256Hex
 * renders each certificate digest in the same colon-separated uppercase form as the trusted set,
 * so the two sets can be compared as plain strings.
 */
package top.cytavio.game;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * GFX Authority Game — 安卓包入口
 *
 * 本版本验签仅记日志，【不阻断】：签名不匹配时只输出警告，不退出。
 */
public class MainActivity extends BridgeActivity {

    // —— 阻断开关（false = 仅日志、不阻断）——
    private static final boolean SIGNATURE_ENFORCEMENT_ARMED = false;

    // —— 可信签名证书 SHA-256 指纹（大写十六进制、冒号分隔）——
    private static final Set<String> TRUSTED_FINGERPRINTS = new HashSet<>();

    static {
        // This entry must match sha256Hex output exactly to count: 32 bytes as uppercase hex pairs
        // joined by colons, which is 95 characters; a lowercase entry would never match.
        TRUSTED_FINGERPRINTS.add("A5:8A:2C:08:04:F0:9D:51:C4:0B:1F:BE:3C:62:82:A6:BE:F8:08:FA:51:88:54:70:EC:6E:76:B7:E0:FE:F5:AF");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0. 验签（仅日志，不阻断）
        verifyApkSignature();

        // 1. 沉浸式全屏
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat windowInsetsController =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        // Hides both the status and navigation bars.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());

        // A swipe shows the bars only briefly, and then they hide again.
        windowInsetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        // 2. 刘海屏适配：内容延伸到短边缺口区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // This field exists only from API 28, which is why the version guard is needed.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * 取所有签名证书的 SHA-256 指纹集合，与 TRUSTED_FINGERPRINTS 求交集并记日志。
     * debug 构建直接跳过。
     */
    private void verifyApkSignature() {
        if (BuildConfig.DEBUG) return;
        try {
            Set<String> current = new HashSet<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.Signature[] sigs;
                // With one signer, the certificate history includes keys it has rotated away from,
                // so a match on any past key counts as trusted.
                if (pi.signingInfo.hasMultipleSigners()) {
                    sigs = pi.signingInfo.getApkContentsSigners();
                } else {
                    sigs = pi.signingInfo.getSigningCertificateHistory();
                }
                for (android.content.pm.Signature s : sigs) {
                    current.add(sha256Hex(s.toByteArray()));
                }
            } else {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
                for (android.content.pm.Signature s : pi.signatures) {
                    current.add(sha256Hex(s.toByteArray()));
                }
            }
            // After this, current holds only fingerprints found in both sets; if it is empty, no
            // certificate matched.
            current.retainAll(TRUSTED_FINGERPRINTS); // 交集非空才算可信
            if (current.isEmpty()) {
                Log.w("GFX-SECURITY", "signature mismatch — NOT armed, allow (setup phase)");
            } else {
                Log.i("GFX-SECURITY", "signature ok");
            }
        } catch (Exception e) {
            // Any failure, such as a failed package lookup, is logged and onCreate carries on.
            Log.e("GFX-SECURITY", "verify failed", e);
        }
    }

    /** 证书原始字节的 SHA-256，大写十六进制、冒号分隔 */
    private static String sha256Hex(byte[] certDer) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(certDer);
        // Each byte needs three characters (two hex digits and a colon), so 32 bytes reserve 96
        // for a 95-character result.
        StringBuilder sb = new StringBuilder(d.length * 3);
        for (int i = 0; i < d.length; i++) {
            if (i > 0) sb.append(':');
            // For a negative byte, %X adds 256, so (byte)-1 gives "FF" and 0x0A pads to "0A".
            sb.append(String.format("%02X", d[i]));
        }
        return sb.toString();
    }
}
