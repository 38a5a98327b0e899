/*
 * Holds typed references to the views of the main screen's layout. inflate builds the layout with
 * no parent and passes it to bind. bind looks each view up by id on the root and wraps the
 * included toolbar in its own LayoutToolbarBinding. The root must be a CoordinatorLayout, or the
 * cast in bind throws ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import com.taltator.ingeniostrack.vts.R;

/** View binding of activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CardView cardContainer;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LayoutToolbarBinding includeToolbar;

  @NonNull
  public final FrameLayout layoutContent;

  @NonNull
  public final TextView tvWelcome;

  @NonNull
  public final View viewDashboardOverlay;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull CardView cardContainer,
      @NonNull LayoutToolbarBinding includeToolbar, @NonNull FrameLayout layoutContent,
      @NonNull TextView tvWelcome, @NonNull View viewDashboardOverlay) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    // coordinatorLayout is not looked up by id; it is the root itself, so both fields name the
    // same view.
    this.coordinatorLayout = rootView;
    this.includeToolbar = includeToolbar;
    this.layoutContent = layoutContent;
    this.tvWelcome = tvWelcome;
    this.viewDashboardOverlay = viewDashboardOverlay;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with a null parent and left unattached; the caller sets the root as
    // content, as BaseActivity.onCreate does with binding.root.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    return new ActivityMainBinding((CoordinatorLayout) rootView,
        rootView.findViewById(R.id.cardContainer),
        LayoutToolbarBinding.bind(rootView.findViewById(R.id.includeToolbar)),
        rootView.findViewById(R.id.layoutContent),
        rootView.findViewById(R.id.tvWelcome),
        rootView.findViewById(R.id.viewDashboardOverlay));
  }
}
