/*
 * Holds typed references to the change-password dialog's views: the old password field, the new
 * password field, the retyped new password field, and the submit and cancel buttons. inflate
 * builds the layout unattached and hands it to bind. bind casts the root to LinearLayout and looks
 * each view up by id. AppStart.changePassword fills these same ids through the shown dialog.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.taltator.ingeniostrack.vts.R;

/** View binding of dialog_change_password.xml. */
public final class DialogChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final EditText reyTypeNewPass;

  @NonNull
  public final EditText txtNewPass;

  @NonNull
  public final EditText txtOldPass;

  private DialogChangePasswordBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSubmit, @NonNull EditText reyTypeNewPass, @NonNull EditText txtNewPass,
      @NonNull EditText txtOldPass) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSubmit = btnSubmit;
    this.reyTypeNewPass = reyTypeNewPass;
    this.txtNewPass = txtNewPass;
    this.txtOldPass = txtOldPass;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent returns the root unattached, and the layout_ attributes on the XML
    // root are not applied.
    return bind(inflater.inflate(R.layout.dialog_change_password, null, false));
  }

  @NonNull
  public static DialogChangePasswordBinding bind(@NonNull View rootView) {
    return new DialogChangePasswordBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.btnCancel),
        rootView.findViewById(R.id.btnSubmit),
        rootView.findViewById(R.id.reyTypeNewPass),
        rootView.findViewById(R.id.txtNewPass),
        rootView.findViewById(R.id.txtOldPass));
  }
}
