/*
 * Copies every entry of the classpath resource pack.0 into a target directory as a file, creating
 * missing parent directories and advancing a charProgressBar once per entry. The stream starts
 * with an int entry count, then each entry holds an int name length, the name bytes with '/'
 * separators, an int data length and the data bytes. The no-argument constructor targets the
 * working directory, while main takes the directory from its first argument.
 */
package wolf.installer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks the files and directories stored in the pack file into a target
 * directory.
 */
public class unpack {

  public unpack() {
    this(System.getProperty("user.dir"));
  }

  public unpack(String targetDir) {

    // adds slash to the end if it doesn't exist
    if (!targetDir.endsWith(System.getProperty("file.separator"))) {
      targetDir += System.getProperty("file.separator");
    }

    try {

      InputStream packStream = ClassLoader.getSystemResourceAsStream("pack.0");

      if (packStream == null) {
        System.out.println("Pack file not found!");
        System.exit(0);
      }

      DataInputStream reader = new DataInputStream(packStream);

      int numberOfEntries = reader.readInt();
      charProgressBar bar = new charProgressBar(numberOfEntries);
      charProgressBar.printHeader();

      for (int i = 0; i < numberOfEntries; i++) {
        int nameLength = reader.readInt();
        byte[] nameBytes = new byte[nameLength];
        reader.readFully(nameBytes, 0, nameLength);
        // Names are decoded with the platform default charset, and their '/' separators are
        // swapped for the local one.
        String filename = new String(nameBytes).replace('/',
            System.getProperty("file.separator").charAt(0));
        int byteLength = reader.readInt();
        byte[] data = new byte[byteLength];
        reader.readFully(data, 0, byteLength);
        File targetFile = new File(targetDir + filename);
        File parentDirectory = new File(targetFile.getParent());

        if (!parentDirectory.exists()) {
          parentDirectory.mkdirs();
        }

        DataOutputStream dos = new DataOutputStream(new FileOutputStream(
            targetDir + filename));
        dos.write(data);
        dos.flush();
        dos.close();

        bar.updateProgress();
      }

      reader.close();

      // Pads the bar to 40 stars, since the strict comparison in updateProgress can leave the last
      // star unprinted.
      bar.finish();
      System.out.print("\n\n");
    } catch (IOException e) {
      System.out.println("Error reading pack: " + e);
      System.exit(-1);
    }
  }

  public static void main(String[] args) {
    if (args.length == 0) {
      System.out.println("No Directory Specified.");
      System.exit(-1);
    }
    new unpack(args[0]);
  }
}
