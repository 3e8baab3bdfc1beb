/**
 * Receives the outcome of an activation: one method for success, one for failure.
 */
public interface ActivationCallback {
  void onSuccess();

  void onFailure();
}
