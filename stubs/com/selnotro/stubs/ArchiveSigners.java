/*
 * Stand-in for the phone's reading of an APK's signers. Under Robolectric the framework reads an
 * archive's package, version name and code, but fails to collect its certificates (its JAR
 * verifier needs native code), so getPackageArchiveInfo gives null whenever signers are asked
 * for. This shadow lets the framework read the rest and reads the signers itself: the JDK verifies
 * the archive's JAR signature, and every entry must carry the same signer certificates.
 */
package com.selnotro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            List<Certificate> signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end is what makes the JDK check its digest and signature.
                try (InputStream in = jar.getInputStream(entry)) { while (in.read(buffer) != -1) { } }
                List<Certificate> these = new ArrayList<>();
                CodeSigner[] found = entry.getCodeSigners();
                if (found == null) return null;
                for (CodeSigner signer : found) these.add(signer.getSignerCertPath().getCertificates().get(0));
                if (signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.size()];
            for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(signers.get(i).getEncoded());
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures;
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signatures);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
