/**
 * One table row holding the transfer sums of one account. sortKey sets the ascending row order.
 */
public final class TransferTotal {
  int accountId;
  long transferIn;
  long transferOut;
  int sortKey;

  public TransferTotal(TransferTotalsCanvas owner) {
  }
}
