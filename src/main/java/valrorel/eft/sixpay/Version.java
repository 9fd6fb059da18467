package valrorel.eft.sixpay;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version {

    private static final EPSLogger log = EPSLogger.getEPSLogger(SixpayMPDOPIClient.class);

    public static final String BUILD_VERSION;

    static {
        String build = "";
        String version = "undetermined";
        try {
            // Read the version attributes from the manifest of the jar this class was loaded from
            InputStream stream = Version.class.getProtectionDomain().getCodeSource().getLocation().openStream();
            JarInputStream jis = new JarInputStream(stream);
            Manifest mf = jis.getManifest();
            jis.close();
            if (mf != null) {
                // getValue returns null for a missing attribute, which then shows up as "null" in
                // BUILD_VERSION.
                build = mf.getMainAttributes().getValue("Build");
                version = mf.getMainAttributes().getValue("Version");
            }
        } catch (IOException e) {
            log.error("Failed to get version.", e);
        } finally {
            // Assigned in finally so the final field gets a value on every path. After an
            // IOException or with no manifest it reads "undetermined " with a trailing space.
            BUILD_VERSION = version + ' ' + build;
        }
    }

    public static void main(String... args) {
        System.out.println(BUILD_VERSION);
    }

    private Version() {}
}
