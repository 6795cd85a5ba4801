/*
 * Filter codes that Shopping.loadFromDB compares against to choose its source view.
 */
package ru.dalnoto.myrecipes_microwave.classes;

public class ShoppingListFilters {

  public static int FILTER_BY_INGREDIENTS = 0;
  public static int FILTER_BY_RECIPES = (1);

}
