/*
 * Callback that receives the clicked View and an int position through its one method.
 */
package de.weltalor.umd.layer.app.ui.validation;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View v, int pos);

}
