/*
 * Empty generic marker interface with no members to implement.
 */
package com.mikepenz.materialdrawer.model.l;

public interface d<T> {

}
