// Stand-in for Android's signing check, which Robolectric 4.18.1 lacks (hasSigningCertificate throws
// there): answers it from the installed package's signing certificates, as Android holds them in
// its package state, comparing the raw X.509 bytes that the app passes.
package stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {

    /**
     * Ignores type; Android compares SHA-256 input by digest.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners.orEmpty()
            .any { it.toByteArray().contentEquals(certificate) }
}
