import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import wolf.installer.unpack;
import wolf.installer.upgrade;

public class install {
  private boolean unpack = true;
  /** One reader for every answer, so lines it has read ahead are not lost. */
  private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
  /**
   * Loaded once in main before process runs. An IOException while loading is ignored, leaving the
   * properties empty, so every key reads as null and the pre and post steps are skipped.
   */
  private static Properties installProperties = new Properties();

  /**
   * Gets the users response from the console. Will abort the install if an
   * error occurs.
   */
  private String getInput() {
    String read = null;

    try {
      read = in.readLine();
      System.out.println();
      if (read == null) {
        // Console input has ended, so no answer can follow.
        System.out.println("Installation Aborted.");
        System.exit(-1);
      }
    } catch (IOException e) {
      System.out.println("An error occured reading keyboard input.");
      System.exit(-1);
    }

    return read;
  }

  /**
   * Gets a Yes/No response from the user
   */
  private boolean getYesNoResponse() {
    String response = null;

    // The first pass has no response yet, so the warning is only printed after an answer that is
    // neither Y nor N in any case.
    while (response == null
        || (!response.equalsIgnoreCase("Y") && !response.equalsIgnoreCase("N"))) {
      if (response != null) {
        System.out.println("Please answer Y or N only.");
      }

      response = getInput();
    }

    return response.equalsIgnoreCase("Y");
  }

  /**
   * Entry point of the installer. Loads install.properties and runs the
   * installation.
   */
  public static void main(String[] args) {
    try {
      installProperties.load(ClassLoader.getSystemResourceAsStream("install.properties"));
    } catch (IOException e) {
    }

    // On success, process ends the JVM itself with status 0.
    new install().process(args);
  }

  /**
   * Runs the post installation upgrade class specified by "class.upgrade" in
   * the install.properties, if any. Creates the specified class, and calls
   * process on that class. Must implement the upgrade interface.
   */
  protected void postInstallProcessing() {
    String className = installProperties.getProperty("class.upgrade");
    if (className == null) {
      return;
    }

    try {
      // The class needs an accessible no-argument constructor and must implement upgrade. Any
      // failure is only printed, and completion is still reported.
      upgrade upgrader = (upgrade) Class.forName(className).newInstance();
      upgrader.process();
    } catch (Exception e) {
      System.out.println("Post Error: " + e);
    }
  }

  /**
   * Checks that the file specified as "class.check" in the install.properties
   * exists in the current directory. If it doesn't, prints "text.check" and
   * aborts the install.
   */
  protected void preInstallProcessing() {
    String checkFileName = installProperties.getProperty("class.check");
    if (checkFileName == null) {
      return;
    }

    // The value is a file name relative to the current working directory, not a class.
    File checkFile = new File(System.getProperty("user.dir")
        + System.getProperty("file.separator") + checkFileName);

    if (!checkFile.exists()) {
      System.out.println(installProperties.getProperty("text.check"));
      System.exit(-1);
    }
  }

  /**
   * This does the initial processing, which includes printing the welcome
   * message and prompting for install. Unpacks the software unless disabled
   * and finally prints the completion message.
   */
  protected void process(String[] args) {
    // Options are checked before any prompt, so an invalid option exits before the welcome text.
    processParameters(args);
    System.out.println(installProperties.getProperty("text.initial"));
    System.out.println();

    System.out.print(installProperties.getProperty("text.confirm"));
    boolean abort = !getYesNoResponse();

    if (abort) {
      System.out.println("Installation Aborted.");
      return;
    }

    // Runs after confirmation but before unpacking, so a failed check exits without writing files.
    preInstallProcessing();

    if (unpack) {
      new unpack();
    } else {
      System.out.println("Skipping unpacking of software.");
    }

    // Runs even when unpacking was skipped with -nounpack.
    postInstallProcessing();
    System.out.println(installProperties.getProperty("text.completion"));
    System.exit(0);
  }

  private void processParameters(String[] args) {
    // Only the first argument is examined. Any others are ignored.
    if (args.length > 0) {
      if (args[0].equalsIgnoreCase("-nounpack")) {
        unpack = false;
      } else {
        System.out.println("Invalid option used: " + args[0]);
        System.out.println("Valid options are: -nounpack\n"
            + "installation Aborted.");
        System.exit(-1);
      }
    }
  }

}
