/**
 * Shared static counters; this class does no synchronization.
 */
public class GlobalState {
  public static int callCount = 0;
  public static boolean lastResult = false;
}
