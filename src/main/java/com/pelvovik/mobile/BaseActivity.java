/*
 * Base activity that installs a custom action bar layout, binds its title, back, cancel and
 * extra-button views, and gives each screen its own Volley request queue. Subclasses call onCreate
 * first so the view fields are bound, then use the setter methods to show and wire the back and
 * cancel areas, or to add, show and hide image buttons in the extra-button holder. Each instance
 * registers with the app manager on create, and it stops its queue on destroy.
 */
package com.pelvovik.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

  protected LinearLayout extraBtnHolder;

  protected LinearLayout actionBack;
  protected LinearLayout cancelBtn;
  protected TextView title;
  protected TextView backTxt;
  protected TextView cancelTxt;

  protected RequestQueue mQueue;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The view fields are bound only inside this branch, so the title and button methods require
    // an action bar to be present.
    if (getActionBar() != null) {
      getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getActionBar().setCustomView(R.layout.actionbar);
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
        getActionBar().setHomeButtonEnabled(false);
      }
      // These lookups go through the activity's findViewById, which searches the window that now
      // holds the custom action bar view, so they must come after setCustomView.
      extraBtnHolder = (LinearLayout) findViewById(R.id.extraBtnHolder);
      title = (TextView) findViewById(R.id.actionBarTitle);
      actionBack = (LinearLayout) findViewById(R.id.actionBack);
      backTxt = (TextView) findViewById(R.id.actionBarBackTxt);
      cancelTxt = (TextView) findViewById(R.id.cancelTxt);
      cancelBtn = (LinearLayout) findViewById(R.id.cancelBtn);

      UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
    }

    // Each activity gets its own queue, which onDestroy stops.
    mQueue = Volley.newRequestQueue(this);
    AppManager.getAppManager().addActivity(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mQueue.stop();
    AppManager.getAppManager().finishActivity(this);
  }

  /**
   * A null or empty title falls back to the app name string resource instead of leaving the bar
   * blank.
   */
  @Override public void setTitle(CharSequence t) {
    if (t == null || StringUtils.isEmpty(t.toString())) {
      title.setText(R.string.app_name);
    } else {
      title.setText(t);
    }
  }

  /**
   * Makes the back area visible with the given label. Each call replaces the previous click
   * listener, so the latest callback wins.
   */
  public void setExitButton(String text, final CallBack callBack) {
    actionBack.setVisibility(View.VISIBLE);
    backTxt.setText(text);
    actionBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callBack.call();
      }
    });
  }

  /**
   * Same as the labelled variant, but keeps whatever label text the back area already has.
   */
  public void setExitButton(final CallBack callBack) {
    actionBack.setVisibility(View.VISIBLE);
    actionBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callBack.call();
      }
    });
  }

  /**
   * Cancel-area counterpart of setExitButton. Here too the callback runs on every click and
   * replaces any earlier one.
   */
  public void setCancelButton(String text, final CallBack callBack) {
    cancelBtn.setVisibility(View.VISIBLE);
    cancelTxt.setText(text);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callBack.call();
      }
    });
  }

  public void setCancelButton(final CallBack callBack) {
    cancelBtn.setVisibility(View.VISIBLE);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callBack.call();
      }
    });
  }

  /**
   * Inserts an image button at the given child index of the extra-button holder. An index of -1
   * appends, and other values must not exceed the current child count. The tag lets showButton and
   * hideButton find the button by string, which stays stable while positions shift as buttons are
   * added.
   */
  public void addButton(int drawable, final int index, String tag, final CallBack callback) {
    ImageButton button = new ImageButton(this);
    button.setImageResource(drawable);
    button.setTag(tag);
    LinearLayout.LayoutParams lps =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    button.setLayoutParams(lps);
    button.setPadding(2, 2, 2, 2);
    extraBtnHolder.addView(button, index);
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callback.call();
      }
    });
  }

  /**
   * getChildAt returns null past the end, so an out-of-range index is ignored rather than
   * throwing.
   */
  public void showButton(int index) {
    View view = extraBtnHolder.getChildAt(index);
    if (view != null) {
      view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * findViewWithTag compares tags with equals and returns the first match, so with duplicate tags
   * only that first button is affected.
   */
  public void showButton(String tag) {
    View view = extraBtnHolder.findViewWithTag(tag);
    if (view != null) {
      view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Uses GONE rather than INVISIBLE, so the remaining buttons close up the freed space.
   */
  public void hideButton(int index) {
    View view = extraBtnHolder.getChildAt(index);
    if (view != null) {
      view.setVisibility(View.GONE);
    }
  }

  public void hideButton(String tag) {
    View view = extraBtnHolder.findViewWithTag(tag);
    if (view != null) {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * 检查是否登录
   */
  public boolean checkIsLogin(JSONObject msg, Dialog dialog) throws JSONException {
    // When the reply is judged not logged in, this opens the login screen, dismisses the dialog
    // and returns false so the caller can stop handling the reply.
    if (AppContext.checkNotLogin(msg)) {
      UIHelper.startLogin(BaseActivity.this);
      UIHelper.dismisDialog(dialog);
      return false;
    }

    return true;
  }

  /**
   * Click callback shared by the back, cancel and extra-button setters.
   */
  public interface CallBack {
    public void call();
  }
}
