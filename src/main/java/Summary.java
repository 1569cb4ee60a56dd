/**
 * Per-group holder of count, name, budgets, total and subgroup id.
 */
public final class Summary {
  int groupId = 0;
  int count = 0;
  String name = "";
  long monthBudget = 0;
  long yearBudget = 0;
  long total = 0;
  int subgroupId = 0;

}
