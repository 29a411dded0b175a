/*
 * Hosts a single WebFragment inside a FrameLayout built in code, and hands it the intent's url
 * through the fragment's arguments. The container's view id is kept across recreation so that the
 * fragment the framework restores is found again rather than a second one being added. Activity
 * results are passed on to that fragment.
 */
package org.apache.cordova.veldatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * 新的h5页面：标题为 extra "title"，WebFragment 加载 extra "url"
 */
public class WebActivity extends Activity {
    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        FrameLayout container = new FrameLayout(this);
        int containerId = savedInstanceState != null ? savedInstanceState.getInt("containerId", 0) : 0;
        // A generated id is used only on first creation; reusing the saved one keeps the restored
        // fragment's container id valid.
        container.setId(containerId != 0 ? containerId : android.view.View.generateViewId());
        setContentView(container);
        webFragment = (WebFragment) getFragmentManager().findFragmentById(container.getId());
        if (webFragment == null) {
            webFragment = new WebFragment();
            Bundle arguments = new Bundle();
            arguments.putString("url", getIntent().getStringExtra("url"));
            webFragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(container.getId(), webFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment's id is the id of the container it was added to, so this stores the same
        // value that onCreate reads back.
        outState.putInt("containerId", webFragment.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webFragment.onActivityResult(requestCode, resultCode, data);
    }
}
