/**
 * One table row holding per-category sums. sortKey sets the ascending row order.
 */
public final class TransferTotal {
  int categoryId;
  long income;
  long expense;
  int sortKey;

  public TransferTotal(TransferTotalsCanvas owner) {
  }
}
