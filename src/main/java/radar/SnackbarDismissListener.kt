/*
 * Click listener for a snackbar's action that dismisses that same snackbar.
 */
package radar

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * The snackbar's action: dismisses it.
 */
class SnackbarDismissListener(private val snackbar: Snackbar) : View.OnClickListener {
  override fun onClick(view: View?) {
    snackbar.dismiss()
  }
}
