/*
 * Generic item contract over a RecyclerView view holder type. It merges three fastadapter
 * interfaces, adds an integer query, and adds a method that creates a View from a Context and a
 * parent ViewGroup.
 */
package com.mikepenz.materialdrawer.model.l;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.g;
import com.mikepenz.fastadapter.l;
import com.mikepenz.fastadapter.p;

public interface a<T, VH extends RecyclerView.ViewHolder> extends l<T, VH>, g<T, a>, p<a, a> {
  @Override
  boolean a();

  @Override
  T b(boolean value);

  @Override
  boolean c();

  int d();

  @Override
  boolean isEnabled();

  View n(Context ctx, ViewGroup parent);
}
