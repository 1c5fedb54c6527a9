import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs UpgradeCheck.main in a child JVM, as the installer does, and checks its lines and exit code. */
public class UpgradeCheckTest {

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
        String classes = new File(UpgradeCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = classes;
        command[3] = "UpgradeCheck";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (clicker != null && process.isAlive() && System.currentTimeMillis() < deadline) {
            clicker.run();
            process.waitFor(300, TimeUnit.MILLISECONDS);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("UpgradeCheck did not end");
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(out.replace("\r\n", "\n"), process.exitValue());
    }

    private File installerFolder(String properties) throws IOException {
        File res = folder.newFolder("installer", "res");
        Files.write(new File(res, "installer.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
        return res.getParentFile();
    }

    @Test
    public void cannotUpgradeSilentlyBelowThreeOrWhenNotOlder() throws Exception {
        Run older = run(null, "2.5", "4.0", "true");
        assertEquals("installationType=Silent\n", older.out);
        assertEquals(1, older.exitCode);

        Run notOlder = run(null, "4.0", "3.1.2", "true");
        assertEquals("installationType=Silent\n", notOlder.out);
        assertEquals(1, notOlder.exitCode);
    }

    @Test
    public void oldThreeVersionPrintsItsValue() throws Exception {
        Run run = run(null, "3.1.2", "4.0", "true");
        assertEquals("appVersion=3.12\n", run.out);
        assertEquals(2, run.exitCode);
    }

    @Test
    public void upgradePathPrintsTheDecodedApplicationPath() throws Exception {
        File installer = installerFolder("application.path=%2FUsers%2Fa+b\n");
        Run run = run(null, "3.2.1", "4.0", "true", installer.getPath());
        assertEquals("appPath=\"/Users/a b\"\nappVersion=3.21\n", run.out);
        assertEquals(3, run.exitCode);
    }

    @Test
    public void threeTwoTakesTheUpgradePathWithDefaultApplicationFolder() throws Exception {
        File installer = installerFolder("other=1\n");
        Run run = run(null, "3.2", "4.0", "true", installer.getPath());
        assertEquals("appPath=\"/Applications\"\nappVersion=3.2\n", run.out);
        assertEquals(3, run.exitCode);
    }

    @Test
    public void upgradePathWithoutPropertiesFilePrintsErrorAndExitsZero() throws Exception {
        Run run = run(null, "3.5", "4.0", "true", folder.getRoot().getPath());
        assertEquals("Error=0.0\nappVersion=0.0\n", run.out);
        assertEquals(0, run.exitCode);
    }
}
