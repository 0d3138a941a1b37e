/*
 * Callback that receives an item of the model.l.a type together with its View.
 */
package com.mikepenz.materialdrawer.model.l;

import android.view.View;

public interface c_2 {
  void a(a drawerItem, View itemView);
}
