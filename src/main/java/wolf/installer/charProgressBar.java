/*
 * Prints a 40-star text progress bar under the scale drawn by printHeader, adding one star each
 * time updateProgress has been called numberOfEntries/40 times; finish pads the bar to full width.
 */
package wolf.installer;

public class charProgressBar {
  private float increment = 0;

  private int incrementCount = 0;

  private float count = 0;

  public charProgressBar(int numberOfEntries) {
    increment = numberOfEntries / 40f;
  }

  public void finish() {
    for (int i = incrementCount; i < 40; i++) {
      System.out.print('*');
    }
  }

  public static void printHeader() {
    System.out.println("0%      25%       50%       75%      100%");
    System.out.println("|________|_________|_________|_________|");
  }

  public void updateProgress() {
    count++;

    // With 10 entries the step is 0.25, so each call prints four stars; any leftover count carries
    // into the next call.
    while (count > increment) {
      count -= increment;
      incrementCount++;
      if (incrementCount <= 40) {
        System.out.print("*");
      }
    }
  }
}
