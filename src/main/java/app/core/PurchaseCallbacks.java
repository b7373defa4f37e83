/*
 * Contract for an object that reports whether it is ready, can be reset and receives a purchase
 * result as a LayerTree.
 */
package app.core;

public interface PurchaseCallbacks
{
  boolean isReady();
  
  void reset();
  
  void onPurchaseResult(LayerTree result);
}
