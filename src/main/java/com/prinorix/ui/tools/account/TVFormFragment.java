/*
 * Runs a form on TV by managing focus itself instead of leaving it to the system. Every field
 * starts non-focusable, and setFocusToView makes the target view in focusableViews focusable while
 * turning the previous one off. Key events from the root and from each field go through a
 * KeyNavigationDispatcher to KeyNavigationCallbackImpl: down and up step forward or back with
 * wrap-around, and the action key opens the keyboard for an editable field. The IME next action
 * also steps forward, and a listed view that gains focus some other way becomes the current one.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.tv.util.DefaultKeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.ui.view.custom.TvCodesFieldLayout;
import com.prinorix.utils.Utils;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class TVFormFragment extends AbstractFormFragment {

  private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(new KeyNavigationCallbackImpl());

  /**
   * Index into focusableViews of the view allowed to hold focus; setFocusToView and
   * onFormFocusChanged read it as a valid index.
   */
  private int focusIndex = 0;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Timber.i("added %1$d focusable views", focusableViews.size());
    view.setOnKeyListener(navigationDispatcher);
    StreamSupport.stream(focusableViews)
        .forEach(focusableView -> {
          focusableView.setOnKeyListener(navigationDispatcher);
          onFieldCreated(focusableView);
        });
  }

  @Override
  public void setupForm(View v) {
    super.setupForm(v);
    // A form that waits for its token is built after onViewCreated and onStart.
    if (getView() != null) {
      StreamSupport.stream(focusableViews)
          .forEach(focusableView -> focusableView.setOnKeyListener(navigationDispatcher));
      setupFocus();
    }
  }

  @Override
  protected CodesFieldLayout createFieldLayout() {
    TvCodesFieldLayout layout = new TvCodesFieldLayout(getActivity());
    layout.setFocusParameters(Utils.parseColor("#fff"));
    return layout;
  }

  @Override
  protected boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
    // 5 is the value of EditorInfo.IME_ACTION_NEXT, so the keyboard's next action moves to the
    // following field.
    if (i == 5) {
      switchToNextFocusableView();
      return true;
    }
    return false;
  }

  private void onFormFocusChanged(View focusedView, boolean gainedFocus) {
    // Events for the current view are ignored, so the requestFocus inside setFocusToView does not
    // re-enter here.
    if (focusedView == focusableViews.get(focusIndex)) {
      return;
    }

    Timber.i("onFocusChanged: %s", getViewText(focusedView));
    // Focus loss is ignored. A listed view that gains focus becomes current, while an unlisted one
    // gives -1 and is skipped.
    if (gainedFocus) {
      int newIndex = focusableViews.indexOf(focusedView);
      if (newIndex >= 0) {
        Timber.i("updated real focus to %1$d", newIndex);
        setFocusToView(newIndex);
      }
    }
  }

  @Override
  protected void onFieldCreated(View field) {
    // Fields start unfocusable so the system cannot move focus between them; setFocusToView
    // enables only the one being focused.
    field.setFocusable(false);
    field.setFocusableInTouchMode(false);
    field.setOnFocusChangeListener(this::onFormFocusChanged);
  }

  private void switchToNextFocusableView() {
    int newIndex;
    // Wraps around: with three views, index 2 goes to 0.
    if (focusIndex + 1 < focusableViews.size()) {
      newIndex = focusIndex + 1;
    } else {
        newIndex  = 0;
    }
    Timber.i("updated focusIndex to %1$d", newIndex);
    setFocusToView(newIndex);
  }

  private void setFocusToView(int newIndex) {
    // The previous view loses focusability before the new one gains it, so two fields are never
    // focusable together.
    if (newIndex != focusIndex) {
      focusableViews.get(focusIndex).setFocusable(false);
    }
    if ((newIndex >= 0) && (newIndex < focusableViews.size())) {
      View oldView = focusableViews.get(focusIndex);
      focusIndex = newIndex;
      View focusedView = focusableViews.get(newIndex);
      focusedView.setFocusable(true);
      focusedView.setFocusableInTouchMode(true);
      Timber.i("setting focus to '%1$s'[%2$d]", getViewText(focusedView), newIndex);
      // A field passes focus to its edit text, and a read-only field also hides the keyboard. Any
      // other view takes focus directly, and the keyboard is hidden if the previous view was a
      // field.
      if (focusedView instanceof CodesFieldLayout) {
        CodesFieldLayout field = (CodesFieldLayout) focusedView;
        field.requestEditTextFocus();
        if (!field.isEditable()) {
          inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
      } else {
        if (oldView instanceof CodesFieldLayout) {
          inputManager.hideSoftInputFromWindow(oldView.getWindowToken(), 0);
        }
        focusedView.requestFocus();
      }
    } else {
      Timber.w("requested focus to invalid view newIndex %s", newIndex);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    setupFocus();
  }

  @Override
  public void onResume() {

    super.onResume();
  }

  private void setupFocus() {
    if (fields != null) {
      CodesFieldLayout fieldToSetFocus = null;
      // The start index for an authenticated form wins over the plain start index, and each is
      // used only when it is below fields.size().
      if (form.getStartAuthenticated() != null && fields.size() > form.getStartAuthenticated()) {
        fieldToSetFocus = fields.get(form.getStartAuthenticated());
      } else if (form.getStart() != null && fields.size() > form.getStart()) {
        fieldToSetFocus = fields.get(form.getStart());
      }
      if (fieldToSetFocus != null) {
        setFocusToView(getFocusIndexByView(fieldToSetFocus));
        // The keyboard opens by itself only when not running on TV.
        if (!Common.isTV()) {
          showKeyboard(fieldToSetFocus.getEditText());
        }
      }
    }
  }

  @Override
  protected int getFragmentLayoutId() {
    return R.layout.fragment_form_tv;
  }

  private class KeyNavigationCallbackImpl extends DefaultKeyNavigationCallback {
    @Override
    public boolean onElementAction(View focusedView) {
      Optional<View> currentFocusView = getViewByIndex(focusIndex);
      // Returns false when the current view is not an editable field, leaving the key unhandled
      // here.
      return currentFocusView
              .filter(
                view -> view instanceof CodesFieldLayout && ((CodesFieldLayout) view).isEditable()
              )
              .map(view -> {
                inputManager.showSoftInput(((CodesFieldLayout) view).getEditText(), 0);
                return true;
              })
              .orElse(false);
    }

    @Override
    public boolean onNavigationDown(View focusedView) {
      switchToNextFocusableView();
      return true;
    }

    @Override
    public boolean onNavigationUp(View focusedView) {
      // Wraps backward: at index 0 with four views, 4 - 1 gives 3.
      final int index = (focusIndex > 0 ? focusIndex : focusableViews.size()) - 1;
      Timber.i("updated focusIndex to %1$d", index);
      setFocusToView(index);
      return true;
    }
  }
}
