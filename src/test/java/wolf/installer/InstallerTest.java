/*
 * Tests the install command and the wolf.installer.unpack entry point by starting each in a child
 * java process, typing answers on its console and checking its output, its exit code and the files
 * it writes. The helper run builds the classpath, can prepend an install.properties that merges
 * the shipped settings with overrides, starts the process in a given working directory and
 * collects everything it prints. The shipped properties are loaded once before any test, and each
 * test reads its expected texts from them.
 */
package wolf.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the installer and unpack as users do: a separate java process, answers on its console. */
class InstallerTest {
  /**
   * Relative path and expected text of each file the pack should produce; both install and unpack
   * tests compare every entry with what lands on disk.
   */
  private static final Map<String, String> PACK = Map.of(
      "readme.txt", "Thank you for installing this software.\n",
      "version.txt", "1.0\n",
      "docs/guide.txt", "Start the software from the directory it was installed into.\n");
  /**
   * Forty asterisks; the tests expect this as a line of its own once unpacking finishes.
   */
  private static final String STARS = "*".repeat(40);
  private static final Properties shipped = new Properties();

  /**
   * JUnit gives each test a fresh directory, so the classpath folders made inside it vanish with
   * it.
   */
  @TempDir Path temp;

  /**
   * Output has '\n' after every line, the last one included, which is why endsWith checks end in a
   * newline.
   */
  record Run(String output, int exit) {}

  /** A packager's post-install class. */
  public static class MarkerUpgrade implements upgrade {
    public void process() {
      System.out.println("Upgrade processed.");
    }
  }

  @BeforeAll
  static void loadShippedProperties() throws Exception {
    shipped.load(InstallerTest.class.getResourceAsStream("/install.properties"));
  }

  /**
   * Runs java with the command in dir; settings go with the shipped texts into an install.properties
   * ahead of the classpath. Each answer after the first is written once the installer asks again; when
   * none is left, its input ends.
   */
  private Run run(Path dir, Map<String, String> settings, List<String> answers, String... command)
      throws Exception {
    // Reusing this JVM's classpath gives the child both the installer classes and these test
    // classes.
    String classpath = System.getProperty("java.class.path");
    // With no overrides the child reads the shipped install.properties unchanged.
    if (!settings.isEmpty()) {
      Path folder = Files.createTempDirectory(temp, "classpath");
      Properties properties = new Properties();
      properties.putAll(shipped);
      properties.putAll(settings);
      try (OutputStream out = Files.newOutputStream(folder.resolve("install.properties"))) {
        properties.store(out, null);
      }
      // Prepended because classpath resources are searched in order, so this file is found before
      // the shipped one.
      classpath = folder + File.pathSeparator + classpath;
    }
    List<String> line = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath));
    line.addAll(List.of(command));
    // Merging stderr keeps error lines in the same ordered output as the prompts.
    Process process = new ProcessBuilder(line).directory(dir.toFile()).redirectErrorStream(true).start();
    // Watchdog that kills the child after 30 seconds so a prompt still waiting for input cannot
    // hang the build.
    CompletableFuture.runAsync(process::destroyForcibly,
        CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS));
    // Autoflush sends each answer to the child as soon as it is printed.
    PrintWriter input = new PrintWriter(process.getOutputStream(), true);
    Iterator<String> answer = answers.iterator();
    Runnable next = () -> {
      if (answer.hasNext()) {
        input.println(answer.next());
      } else {
        input.close();
      }
    };
    // The first answer goes out at once and later ones only when the child asks again; with
    // answers "" and "n", "" is sent, the child reprints the request, and "n" follows.
    next.run();
    StringBuilder output = new StringBuilder();
    // Reading to end of stream drains the pipe so the child never stalls on a full buffer.
    try (BufferedReader reader = process.inputReader()) {
      String text;
      while ((text = reader.readLine()) != null) {
        output.append(text).append('\n');
        if (text.equals("Please answer Y or N only.")) {
          next.run();
        }
      }
    }
    // waitFor returns false on timeout, failing here instead of exitValue throwing.
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    return new Run(output.toString(), process.exitValue());
  }

  @Test
  void installWritesThePackIntoTheWorkingDirectory() throws Exception {
    Path work = Files.createDirectory(temp.resolve("work"));
    Run run = run(work, Map.of(), List.of("Y"), "install");
    assertEquals(0, run.exit(), run.output());
    assertTrue(run.output().startsWith(shipped.getProperty("text.initial") + "\n\n"), run.output());
    assertTrue(run.output().lines().anyMatch(STARS::equals), run.output());
    assertTrue(run.output().endsWith(shipped.getProperty("text.completion") + "\n"), run.output());
    for (Map.Entry<String, String> entry : PACK.entrySet()) {
      assertEquals(entry.getValue(), Files.readString(work.resolve(entry.getKey())));
    }

    Path blocked = Files.createDirectory(temp.resolve("blocked"));
    Files.createFile(blocked.resolve("docs"));
    Run failed = run(blocked, Map.of(), List.of("Y"), "install");
    assertNotEquals(0, failed.exit(), failed.output());
    assertTrue(failed.output().contains("Error reading pack: "), failed.output());
    assertFalse(failed.output().contains(shipped.getProperty("text.completion")), failed.output());
  }

  @Test
  void otherAnswersAskAgainAndNoAborts() throws Exception {
    Path work = Files.createDirectory(temp.resolve("work"));
    // An empty answer is not Y or N, so it is asked again; "n" then aborts and nothing is written.
    Run run = run(work, Map.of(), List.of("", "n"), "install");
    assertTrue(run.output().contains("Please answer Y or N only.\n\nInstallation Aborted."), run.output());
    assertEquals(0, Files.list(work).count());

    // The directory is still empty, so it is reused; after "" no answers remain, input closes, and
    // the run is expected to abort with a non-zero exit.
    Run ended = run(work, Map.of(), List.of(""), "install");
    assertNotEquals(0, ended.exit(), ended.output());
    assertTrue(ended.output().endsWith("Please answer Y or N only.\n\nInstallation Aborted.\n"), ended.output());
  }

  @Test
  void optionsSkipUnpackingOrAbortBeforeTheWelcome() throws Exception {
    Path work = Files.createDirectory(temp.resolve("work"));
    // A lower-case "y" is expected to be accepted.
    Run skipped = run(work, Map.of(), List.of("y"), "install", "-NoUnpack");
    assertEquals(0, skipped.exit(), skipped.output());
    assertTrue(skipped.output().contains("Skipping unpacking of software.\n"
        + shipped.getProperty("text.completion")), skipped.output());
    assertEquals(0, Files.list(work).count());

    // No answers, so input closes at once; the invalid option must be reported before anything
    // else.
    Run invalid = run(work, Map.of(), List.of(), "install", "-quiet");
    assertNotEquals(0, invalid.exit());
    assertTrue(invalid.output().startsWith("Invalid option used: -quiet\n"), invalid.output());
  }

  @Test
  void checkFileMustBeInTheWorkingDirectory() throws Exception {
    Path work = Files.createDirectory(temp.resolve("work"));
    // class.check names a file that must already exist in the working directory.
    Map<String, String> check = Map.of("class.check", "required.txt");
    Run missing = run(work, check, List.of("Y"), "install");
    assertNotEquals(0, missing.exit());
    assertTrue(missing.output().endsWith(shipped.getProperty("text.check") + "\n"), missing.output());
    assertEquals(0, Files.list(work).count());

    Files.createFile(work.resolve("required.txt"));
    Run present = run(work, check, List.of("Y"), "install");
    assertEquals(0, present.exit(), present.output());
    assertTrue(Files.exists(work.resolve("readme.txt")));
  }

  @Test
  void upgradeClassRunsAfterUnpacking() throws Exception {
    Path work = Files.createDirectory(temp.resolve("work"));
    Run upgraded = run(work, Map.of("class.upgrade", MarkerUpgrade.class.getName()), List.of("Y"),
        "install");
    assertTrue(upgraded.output().contains(STARS + "\n\nUpgrade processed.\n"
        + shipped.getProperty("text.completion")), upgraded.output());

    // "-nounpack" here against "-NoUnpack" above means the option is expected to match regardless
    // of case; an unknown upgrade class is reported yet still exits 0.
    Run unknown = run(work, Map.of("class.upgrade", "no.such.Upgrade"), List.of("Y"), "install",
        "-nounpack");
    assertEquals(0, unknown.exit(), unknown.output());
    assertTrue(unknown.output().contains("Post Error: java.lang.ClassNotFoundException: no.such.Upgrade\n"
        + shipped.getProperty("text.completion")), unknown.output());
  }

  @Test
  void unpackWritesThePackUnderTheGivenDirectory() throws Exception {
    // The target directory is passed as the argument, and no answers are given.
    Run run = run(temp, Map.of(), List.of(), "wolf.installer.unpack", temp.resolve("target").toString());
    assertTrue(run.output().contains(STARS + "\n"), run.output());
    for (Map.Entry<String, String> entry : PACK.entrySet()) {
      assertEquals(entry.getValue(), Files.readString(temp.resolve("target").resolve(entry.getKey())));
    }

    Run missing = run(temp, Map.of(), List.of(), "wolf.installer.unpack");
    assertNotEquals(0, missing.exit());
    assertEquals("No Directory Specified.\n", missing.output());
  }
}
