/*
 * Base class for the app's activities. onCreate sets a white status bar with dark icons, runs the
 * beforeContentView hook, and inflates getLayoutId through the overridden setContentView, which
 * also sets context and finds the shared toolbar views. It then pushes the activity onto
 * ActivityStack and creates the ApiService and SubscriptionManager. Subclasses run requests
 * through subscribe, and all of them are disposed in onDestroy. Analytics are told of each resume
 * and pause.
 */
package com.valratix.voicebox.base;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valratix.voicebox.R;
import com.valratix.voicebox.network.ApiService;
import com.valratix.voicebox.network.RetrofitClient;
import com.valratix.voicebox.network.SubscriptionManager;
import com.valratix.voicebox.util.ActivityStack;
import com.valratix.voicebox.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

  private TextView toolbarLeftText;
  private TextView toolbarMiddleText;
  private TextView toolbarRightText;
  protected Context context;

  private SubscriptionManager rxManager;
  private Toolbar toolbar;
  private RelativeLayout toolbarBack;
  protected ApiService apiService;

  abstract protected int getLayoutId();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    setStatusBarColor(this, R.color.color_white_fff);
    //把我们的status bar（手机顶上状态栏文字颜色）变成亮色，当然就可以定制了
    StatusBarUtil.setStatusBarLightMode(true, this);
    super.onCreate(savedInstanceState);
    // Runs before the layout is inflated, the point where window features must still be requested.
    beforeContentView();
    setContentView(getLayoutId());
    ActivityStack.push(this);
    apiService = RetrofitClient.create(ApiService.class);
    // Assigned only after setContentView has already run initViews, so an initViews override
    // cannot use subscribe or apiService yet; both are still null there.
    rxManager = new SubscriptionManager();

  }

  protected void beforeContentView() {

  }

  /**
   * Does nothing below Lollipop. Any exception is printed rather than thrown, and
   * setSystemUiVisibility replaces every other UI visibility flag with the light status bar flag.
   */
  public static void setStatusBarColor(Activity activity, int statusColor) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//添加Flag把状态栏设为可绘制模式
        window.setStatusBarColor(activity.getResources().getColor(statusColor));//设置状态栏颜色
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }



  /**
   * Each call, not only the one from onCreate, sets context and reruns initViews, which rebinds
   * the toolbar.
   */
  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
    context = this;
    initViews();
  }

  /**
   * Overrides should call super, or the toolbar fields stay null.
   */
  protected void initViews() {

    findToolbarViews();
  }

  /**
   * In a layout without the common toolbar these fields are null. initBackButton and
   * setRightVisible check for this, but setBackVisible, setRightText and setMiddleText require the
   * views to exist.
   */
  private void findToolbarViews() {

    toolbar = findViewById(R.id.common_toolbar);
    toolbarBack = findViewById(R.id.toolbar_back_rl);
    toolbarLeftText = findViewById(R.id.toolbar_left_content_tv);
    toolbarMiddleText = findViewById(R.id.toolbar_middle_content_tv);
    toolbarRightText = findViewById(R.id.toolbar_right_content_tv);
    initBackButton();
  }

  protected void initBackButton() {
    if (toolbarBack != null) {

      toolbarBack.setVisibility(View.VISIBLE);
      toolbarBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });

    }

  }
  protected void setBackVisible(boolean visible) {
    if (visible) {
      toolbarBack.setVisibility(View.VISIBLE);
    } else {
      toolbarBack.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * A resource id of 0 means no text and is skipped, including the call that would show the right
   * view.
   */
  protected void setRightTextResId(int resId) {
    if (resId > 0) {
      setRightText(getString(resId));
    }
  }

  /**
   * Empty content keeps the previous text, but still makes the view visible and clickable.
   */
  protected void setRightText(String content) {
    if (!TextUtils.isEmpty(content)) {
      toolbarRightText.setText(content);
    }
    setRightVisible(true);
  }



  protected void setMiddleTextResId(int resId) {
    if (resId > 0) {
      setMiddleText(getString(resId));
    }
  }

  protected void setMiddleText(String content) {
    if (!TextUtils.isEmpty(content)) {
      toolbarMiddleText.setText(content);
    }
  }

  protected void setRightVisible(boolean visible) {
    if (toolbarRightText != null) {
      if (visible) {
        toolbarRightText.setVisibility(View.VISIBLE);
        // The click is rebound each time the view is shown and always routes to onRightClick,
        // which subclasses override.
        bindRightClick();
      } else {
        toolbarRightText.setVisibility(View.GONE);
      }
    }
  }

  private void bindRightClick() {
    toolbarRightText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onRightClick(v);
      }
    });
  }
  protected void onRightClick(View v){

  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposing here stops every observer added through subscribe from receiving callbacks after
    // the activity is gone.
    rxManager.dispose();
  }

  protected void subscribe(Observable o, DisposableObserver d) {
    rxManager.subscribe(o, d);
  }
}
