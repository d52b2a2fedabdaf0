/*
 * The class named by class.upgrade implements this; the installer runs it after unpacking.
 */
package wolf.installer;

public interface upgrade {
  public void process();
}
