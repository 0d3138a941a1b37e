/*
 * Interface with one no-argument void method and one boolean query.
 */
package com.mikepenz.materialdrawer.h;

public interface a {

  void a();

  boolean b();

}
