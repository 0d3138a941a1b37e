/*
 * Builds a two-state background from a GradientDrawable resource. The normal copy is tinted with
 * one color holder, and the pressed copy with a second holder that falls back to the normal color
 * when it is null. A corner radius is applied to both copies when one is given.
 */
package com.mikepenz.materialdrawer.model.m;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.appcompat.content.res.AppCompatResources;

import com.mikepenz.materialize.holder.ColorHolder;

public class a {

  private com.mikepenz.materialdrawer.g.a a;

  public a(com.mikepenz.materialdrawer.g.a item) {
    this.a = item;
  }

  public StateListDrawable a(Context context) {
    StateListDrawable sld = new StateListDrawable();

    GradientDrawable gd = (GradientDrawable) AppCompatResources.getDrawable(context, a.d());
    // The mutated copy from the constant state lets the pressed tint and radius be set without
    // changing gd or the shared resource state.
    GradientDrawable gdc = (GradientDrawable) gd.getConstantState().newDrawable().mutate();

    // the pressed state falls back to the normal color
    ColorHolder ch = null;
    if (a.b() == null) {
      ch = a.a();
    } else {
      ch = a.b();
    }
    ColorHolder.applyToOrTransparent(a.a(), context, gd);
    ColorHolder.applyToOrTransparent(ch, context, gdc);
    if (a.c() != null) {
      gd.setCornerRadius(a.c().asPixel(context));
      gdc.setCornerRadius(a.c().asPixel(context));
    }

    // The pressed entry must be added before the wildcard, because StateListDrawable uses the
    // first state that matches.
    sld.addState(new int[] {android.R.attr.state_pressed}, gdc);
    sld.addState(StateSet.WILD_CARD, gd);

    return sld;
  }
}
