/*
 * Runs UpgradeCheck.main in a separate JVM started from the running JDK's java binary, then
 * compares that child's standard output and exit code with expected values for pairs of old and
 * new versions. Each call passes the old version, the new version, a silent flag and, for the
 * upgrade path, an installer folder that installerFolder fills with res/installer.properties. Line
 * endings in the output are turned into plain newlines, so the expected strings match on any
 * platform.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs UpgradeCheck.main in a child JVM, as the installer does, and checks its lines and exit code. */
public class UpgradeCheckTest {

    /**
     * A fresh temporary folder is made for each test, and newFolder fails if the folder already
     * exists, so installerFolder can be called at most once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Output of one child run: its printed lines and its exit code. */
    static final class Run {
        final String out;
        final int exitCode;

        Run(String out, int exitCode) {
            this.out = out;
            this.exitCode = exitCode;
        }
    }

    /** Starts UpgradeCheck with the given arguments; when clicker is not null it runs until the child ends. */
    static Run run(Runnable clicker, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The classpath is the directory or jar that UpgradeCheck was loaded from, so the child
        // runs the same compiled class as the test.
        String classes = new File(UpgradeCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(List.of(java, "-cp", classes, "UpgradeCheck"));
        command.addAll(List.of(args));
        // Only standard output is captured; standard error goes to this JVM's console and is never
        // compared.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        long deadline = System.currentTimeMillis() + 30000;
        // Clicking stops after 30 seconds even if the child is still alive, and the 60-second wait
        // below then decides whether the run fails.
        while (clicker != null && process.isAlive() && System.currentTimeMillis() < deadline) {
            clicker.run();
            // Waits up to 300 ms between clicks and returns early if the child ends.
            process.waitFor(300, TimeUnit.MILLISECONDS);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("UpgradeCheck did not end");
        }
        // The output is read only after the child has ended, and is decoded as UTF-8.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(out.replace("\r\n", "\n"), process.exitValue());
    }

    private File installerFolder(String properties) throws IOException {
        File res = folder.newFolder("installer", "res");
        Files.write(new File(res, "installer.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
        // Returns the installer folder, which is the parent of res, because the tests pass that
        // folder as the fourth argument.
        return res.getParentFile();
    }

    private static void assertRun(String out, int exitCode, String... args) throws Exception {
        Run run = run(null, args);
        assertEquals(out, run.out);
        assertEquals(exitCode, run.exitCode);
    }

    @Test
    public void cannotUpgradeSilentlyBelowThreeOrWhenNotOlder() throws Exception {
        // A silent run prints installationType=Silent and exits with 1, both when the old major
        // version is below three (2.5) and when the old version is not below the new one (4.0
        // against 3.1.2).
        assertRun("installationType=Silent\n", 1, "2.5", "4.0", "true");
        assertRun("installationType=Silent\n", 1, "4.0", "3.1.2", "true");
    }

    @Test
    public void oldThreeVersionPrintsItsValue() throws Exception {
        assertRun("appVersion=3.12\n", 2, "3.1.2", "4.0", "true");
    }

    @Test
    public void upgradePathPrintsTheDecodedApplicationPath() throws Exception {
        // The path is URL-encoded: %2F decodes to / and + decodes to a space, and the printed
        // value is put in quotes.
        File installer = installerFolder("application.path=%2FUsers%2Fa+b\n");
        assertRun("appPath=\"/Users/a b\"\nappVersion=3.21\n", 3, "3.2.1", "4.0", "true", installer.getPath());
        // Parts are ordered as numbers: 3.10 is above 3.9 and above 3.2.
        assertRun("appPath=\"/Users/a b\"\nappVersion=3.9\n", 3, "3.9", "3.10", "true", installer.getPath());
        // 3.10 is still below 4.0, so it takes the upgrade path and exits with 3.
        assertRun("appPath=\"/Users/a b\"\nappVersion=3.1\n", 3, "3.10", "4.0", "true", installer.getPath());
    }

    @Test
    public void threeTwoTakesTheUpgradePathWithDefaultApplicationFolder() throws Exception {
        File installer = installerFolder("other=1\n");
        // The file has no application.path, so /Applications is expected.
        assertRun("appPath=\"/Applications\"\nappVersion=3.2\n", 3, "3.2", "4.0", "true", installer.getPath());
    }

    @Test
    public void upgradePathWithoutPropertiesFilePrintsErrorAndExitsZero() throws Exception {
        // The temporary root has no res/installer.properties, so the upgrade path is expected to
        // print zero versions and exit with 0.
        assertRun("Error=0.0\nappVersion=0.0\n", 0, "3.5", "4.0", "true", folder.getRoot().getPath());
    }
}
