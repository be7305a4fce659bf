/*
 * Pairs a field name with ascending or descending order; parseSortSpecs builds an array of these
 * from a sort string.
 */
package com.linkedin.espresso.common.api;

public class SortSpec {
  public enum Order {
    ASC, DESC
  }

  private final String _fieldName;
  private final Order _order;

  public SortSpec(String fieldName, Order order) {
    _fieldName = fieldName;
    _order = order;
  }

  public String getFieldName() {
    return _fieldName;
  }

  public Order getOrder() {
    return _order;
  }

  @Override
  public String toString() {
    return "field=" + _fieldName + ", order=" + _order;
  }

  /**
   * The input is a comma-separated list of "field order" pairs, and the order word is matched
   * without regard to case; for example, "name asc, age DESC" gives [name ASC, age DESC].
   */
  public static SortSpec[] parseSortSpecs(String sortStr) {
    String[] fieldOrderPairs = sortStr.split(",");
    SortSpec[] sortSpecs = new SortSpec[fieldOrderPairs.length];

    for (int i = 0; i < fieldOrderPairs.length; i++) {
      String fieldOrderPair = fieldOrderPairs[i].trim();
      // Splitting on a single space means that two spaces between the field and the order leave an
      // empty middle token, so that pair is rejected.
      String[] fieldOrderArr = fieldOrderPair.split(" ");
      if (fieldOrderArr.length != 2) {
        throw new RuntimeException("Error parsing \"sort\" parameter: " + sortStr);
      }
      String field = fieldOrderArr[0];
      String order = fieldOrderArr[1];
      Order sortOrder = null;
      if (order.equalsIgnoreCase(Order.ASC.name())) {
        sortOrder = Order.ASC;
      } else if (order.equalsIgnoreCase(Order.DESC.name())) {
        sortOrder = Order.DESC;
      } else {
        throw new RuntimeException("Unknown values in sort parameter: " + sortStr);
      }
      sortSpecs[i] = new SortSpec(field, sortOrder);
    }
    return sortSpecs;
  }
}
