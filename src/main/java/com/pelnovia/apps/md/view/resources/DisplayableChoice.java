package com.pelnovia.apps.md.view.resources;

/**
 * An item of a choice box that shows the localized name of a DisplayableObject. Two choices for
 * the same value are equal, so a new choice can select the matching item.
 */
public class DisplayableChoice<T extends DisplayableObject> {
  private final MDResourceProvider resources;
  private final T value;

  public DisplayableChoice(MDResourceProvider resources, T value) {
    this.resources = resources;
    this.value = value;
  }

  /** The value of this choice. */
  public T getValue() {
    return value;
  }

  @Override
  public String toString() {
    return resources.getStr(value.getResourceKey());
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof DisplayableChoice) && java.util.Objects.equals(((DisplayableChoice<?>) o).value, value);
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }
}
