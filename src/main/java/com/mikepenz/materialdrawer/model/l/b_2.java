/*
 * Extends fastadapter j with a boolean query, an icon getter and two e getters.
 */
package com.mikepenz.materialdrawer.model.l;

import com.mikepenz.fastadapter.j;
import com.mikepenz.materialdrawer.g.e;

public interface b_2<T> extends j<T> {
  boolean a();

  com.mikepenz.materialdrawer.g.d getIcon();

  e getName();

  e l();
}
