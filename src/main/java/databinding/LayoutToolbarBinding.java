/*
 * Wraps the included toolbar layout, whose root is an AppBarLayout holding a Toolbar. It offers
 * only bind, which ActivityMainBinding calls with the include's view.
 */
package databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.taltator.ingeniostrack.vts.R;

/** View binding of layout_toolbar.xml. */
public final class LayoutToolbarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private LayoutToolbarBinding(@NonNull AppBarLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolbarBinding bind(@NonNull View rootView) {
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    // A missing toolbar fails here with its id named in the message, so the cause shows at bind
    // time.
    if (toolbar == null) {
      throw new NullPointerException("Missing required view with ID: toolbar");
    }
    return new LayoutToolbarBinding((AppBarLayout) rootView, toolbar);
  }
}
