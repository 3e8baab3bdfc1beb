/*
 Stand-in for the ad service of the alternate channel's build. The standard
 channel shows no ads, so the service is never ready.
 */
public class AdManager {
   public boolean isReady() {
      return false;
   }
}
