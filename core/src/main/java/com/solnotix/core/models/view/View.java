/*
 * Generic base for views, tying each one to a Model type through a deprecated setModel.
 */
package com.solnotix.core.models.view;

public interface View<TModel extends Model> {
  @Deprecated
  void setModel(TModel model);
}
