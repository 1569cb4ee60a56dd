/**
 * Plain value holder; every field starts at zero or an empty string.
 */
public final class Summary {
  int level = 0;
  int count = 0;
  String label = "";
  long startTime = 0;
  long endTime = 0;
  long total = 0;
  int index = 0;

}
