package com.prinorix.app;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;

import java.util.Stack;

/**
 * Tracks created activities as a stack so the most recently created one is reported as the top.
 */
public class AppActivityLifecycleCallback extends SimpleActivityLifeCycleCallback {

    private Stack<ComponentName> componentNameStack;

    public AppActivityLifecycleCallback() {
        componentNameStack = new Stack<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);
        componentNameStack.push(activity.getComponentName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the most recent entry for the destroyed activity's component, so finishing an
        // activity out of creation order leaves the other entries in place.
        super.onActivityDestroyed(activity);
        if (!componentNameStack.isEmpty()) {
            int index = componentNameStack.lastIndexOf(activity.getComponentName());
            if (index >= 0) {
                componentNameStack.remove(index);
            }
        }
    }

    /**
     * Returns null when no activity is alive.
     */
    public ComponentName getTopActivity() {
        if (!componentNameStack.isEmpty()) {
            return componentNameStack.peek();
        }
        return null;
    }

}
