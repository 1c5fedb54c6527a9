import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is to check if proper kind of upgrade can be done on that path.
 */
public class UpgradeCheck {

    /**
     * Main method of the program. Check the current version of the software and
     * version which going to install. If current version is older than 3 or
     * current version is greater or equal to the upgrade version then software
     * is not compatible to be upgraded. If the current version is at least 3
     * but older than 3.2 the version is printed and the program exits with 2.
     * Otherwise the application path is read from installer.properties
     * (defaulting to /Applications) and printed together with the version.
     *
     * @param args Arguments are passed through the parameters. First
     * argument is the current application version string. Second argument is
     * the upgrader version string. Third argument is true if it is silent. Last
     * argument it the path to the installer.properties which in turn gives the
     * application installation path.
     * @exception java.io.IOException IO Errors occurs.
     */
    public static void main(String args[]) throws IOException {
        // Indices 0-10 hold the messages and 11-21 the matching Exit labels, both in the order of
        // the IDs returned by getID. A new language needs an entry in both halves and in getID.
        String localizedText[] = new String[] {
                "<html>Another version of this product has been detected; please uninstall it manually to continue.<html>",
                "<html>Nedenstående filer anvendes i øjeblikket. Applikationen, der anvender filen, vises ved siden af filnavnet. Luk applikationen og klik på Forsøg igen. Installationen afsluttes ved at klikke på Afslut.<html>",
                "<html>Les fichiers listés ci-dessous sont en cours d'utilisation. L'application qui utilise le fichier est indiquée à côté du nom du fichier. Fermez l'application et cliquez sur Réessayer. Cliquez sur Quitter pour quitter le programme d'installation.<html>",
                "<html>Auf die unten aufgeführten Dateien wird zurzeit zugegriffen. Die Anwendung, die auf die Datei zugreift, ist neben dem Dateinamen aufgeführt. Beenden Sie die Anwendung, und klicken Sie auf 'Wiederholen'. Wenn Sie auf 'Beenden' klicken, wird die Installation beendet.<html>",
                "<html>I file elencati di seguito sono correntemente in uso. L'applicazione che utilizza il file è elencata accanto al nome del file. Chiudere l'applicazione e scegliere Riprova. Scegliendo Esci si chiude l'installazione.<html>",
                "<html>Filene som er oppført nedenfor er for øyeblikket i bruk. Programmet som bruker filen er oppført ved siden av filnavnet. Lukk programmet og velg Prøv på nytt. Hvis du velger Avslutt, avsluttes installasjonen.<html>",
                "<html>De bestanden hieronder zijn momenteel in gebruik. De toepassing die het bestand gebruikt staat naast de naam van het bestand. Sluit de toepassing en klik op Opnieuw proberen. Door op Afsluiten te klikken wordt de installatie afgesloten.<html>",
                "<html>Alla mainitut tiedostot ovat parhaillaan käytössä. Tiedostoa käyttävä sovellus on mainittu tiedoston nimen vieressä. Sulje sovellus ja napsauta Yritä uudelleen. Lopeta-painike lopettaa asennuksen.<html>",
                "<html>Os ficheiros listados abaixo estão a ser utilizados. A aplicação que está a utilizar o ficheiro está listada junto ao nome do ficheiro. Feche a aplicação e faça clique em Repetir. Sai da instalação se fizer clique em Sair.<html>",
                "<html>Los archivos de la lista siguiente se encuentran actualmente en uso. La aplicación que utiliza el archivo aparece junto al nombre del archivo. Cierra la aplicación y presiona Reintentar. Presionar Salir terminará la instalación.<html>",
                "<html>De filer som listas nedan används för närvarande. Den applikation som använder filen visas bredvid filnamnet. Stäng applikationen och klicka på Försök igen. Om du klickar på Avsluta avslutas installationen.<html>",
                "Exit", "Afslut", "Quitter", "Beenden", "Esci", "Avslutt", "Afsluiten", "Lopeta", "Sair", "Salir", "Avsluta" };

        // Only the first line of /private/tmp/locale.properties is used. A missing or empty file
        // gives "", which maps to ID 0.
        String languageId = UpgradeCheck.getLanguage("/private/tmp");
        String cannotUpgradeMessage = localizedText[UpgradeCheck.getID(languageId)];
        // The offset 11 pairs each message with its button label, e.g. ID 3 picks index 3 and
        // index 14. The "<html>" wrap makes Swing render the label as HTML, like the messages.
        String buttonExit = "<html>" + localizedText[UpgradeCheck.getID(languageId) + 11] + "<html>";

        String appVersionString = args[0];
        String appNewVersionString = args[1]; // Send strings like 3.1.2
        // Only "true", in any letter case, gives silent mode; any other value shows the window.
        boolean silent = Boolean.parseBoolean(args[2]);

        Properties properties = new Properties();

        float appVersion = 0, appNewVersion = 0;
        int order = 0;
        try {
            // For the printed value everything after the first dot is joined as decimals: "3.1.2"
            // becomes "3.12", so 3.12f, and "3.10" and "3.1" both give 3.1f. The versions are
            // ordered part by part, so 3.10 is above 3.9. A string without a dot throws
            // StringIndexOutOfBoundsException, which the catch below does not handle.
            appVersion = Float.parseFloat(appVersionString.substring(0, appVersionString.indexOf(".")) + "." + appVersionString.substring(appVersionString.indexOf(".")).replace(".", ""));
            appNewVersion = Float.parseFloat(appNewVersionString.substring(0, appNewVersionString.indexOf(".")) + "." + appNewVersionString.substring(appNewVersionString.indexOf(".")).replace(".", ""));
            order = UpgradeCheck.compareVersions(appVersionString, appNewVersionString);
        } catch (NumberFormatException e) {
            // On a parse failure the values not yet parsed stay 0 and order stays 0, so the
            // cannot-upgrade branch is taken.
            e.printStackTrace();
        }

        // An appVersion of 0 is not treated as older than 3; it reaches the later branches when it
        // is below appNewVersion.
        if ((appVersion > 0 && appVersion < 3) || (order >= 0)) {
            if (!silent) {
                // main returns after showing the window, and the process stays alive until the
                // button or closing the window exits with 1.
                UpgradeCheckUI display = new UpgradeCheckUI("Software Upgrade", cannotUpgradeMessage, buttonExit);
                display.setVisible(true);
            } else {
                System.out.println("installationType=Silent");
                // Exit codes for the caller: 1 when it cannot upgrade, 2 for a version from 3 up
                // to but below 3.2, 3 when the path was printed.
                System.exit(1);
            }
        } else if (appVersion >= 3 && UpgradeCheck.compareVersions(appVersionString, "3.2") < 0) {
            System.out.println("appVersion=" + appVersion);
            System.exit(2);
        } else {
            try {
                // args[3] is read only on this branch, so callers that end in the earlier branches
                // may pass three arguments.
                properties.load(
                        new FileInputStream(args[3] + "/res/installer.properties"));
                String appPath = properties.getProperty("application.path", "/Applications");

                // Only "%2F" and "+" are decoded, e.g. "%2FUsers%2Fa+b" becomes "/Users/a b".
                if (!appPath.equalsIgnoreCase("/Applications")) {
                    appPath = appPath.replaceAll("%2F", "/");
                    appPath = appPath.replace('+', ' ');
                }

                System.out.println("appPath=\"" + appPath + "\"");
                System.out.println("appVersion=" + appVersion);
                System.exit(3);
            } catch (IOException e) {
                // This path ends main without System.exit, so the process exits with 0 rather than
                // 3.
                System.out.println("Error=0.0");
                System.out.println("appVersion=0.0");
            }
        }
    }

    /**
     * Compare two version strings part by part as whole numbers, so "3.10" is above "3.9".
     * A missing part counts as 0.
     *
     * @param version the version string to compare.
     * @param other the version string it is compared with.
     * @return negative, zero or positive as version is below, equal to or above other.
     * @throws NumberFormatException a part is not a whole number.
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int order = Integer.compare(i < parts.length ? Integer.parseInt(parts[i]) : 0,
                    i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /**
     * Treat the locale and get the language.
     *
     * @param languageID Locale as a string (based on the ISO standard).
     * @return Integer with a language marker.
     */
    private static int getID(String languageID) {
        int ID = 0;

        // Matching is exact and case-sensitive, and unknown codes fall back to 0. The tests never
        // overlap, so their order does not matter.
        if (languageID.equals("da") || languageID.equals("dan")) {
            ID = 1;
        }
        if (languageID.equals("fr") || languageID.equals("fra")
             || languageID.equals("fre")) {
            ID = 2;
        }
        if (languageID.equals("de") || languageID.equals("ger")
                 || languageID.equals("deu")) {
            ID = 3;
        }
        if (languageID.equals("it") || languageID.equals("ita")) {
            ID = 4;
        }
        if (languageID.equals("no") || languageID.equals("nor")) {
            ID = 5;
        }
        if (languageID.equals("nl") || languageID.equals("dut")
                 || languageID.equals("nld")) {
            ID = 6;
        }
        if (languageID.equals("fi") || languageID.equals("fin")) {
            ID = 7;
        }
        if (languageID.equals("pt") || languageID.equals("por")) {
            ID = 8;
        }
        if (languageID.equals("es") || languageID.equals("spa")) {
            ID = 9;
        }
        if (languageID.equals("sv") || languageID.equals("swe")) {
            ID = 10;
        }

        return ID;
    }

    /**
     * Read the locale from the propery file locale.properties.
     *
     * @param path where are the locale.properties exist.
     * @return the locale as a language string.
     * @throws IOException IO Errors occurs.
     */
    private static String getLanguage(String path) throws IOException {
        String id = "";

        BufferedReader input = null;

        try {
            input = new BufferedReader(new FileReader(path + "/locale.properties"));
            id = input.readLine();
            if (id == null) {
                id = "";
            }
        } catch (FileNotFoundException e) {
            // Both catches return "". The finally block still closes the reader, and an
            // IOException from close propagates to main.
            return id;
        } catch (IOException e) {
            return id;
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return id;
    }
}
