/**
 * One table row holding per-category sums. sortKey sets the ascending row order.
 */
public final class CategoryTotal {
  int categoryId;
  long income;
  long expense;
  int sortKey;

  public CategoryTotal(MainCanvas owner) {
  }
}
