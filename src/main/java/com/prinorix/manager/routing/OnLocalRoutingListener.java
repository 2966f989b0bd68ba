/*
 * Declares the callbacks an implementer must provide for locally routed commands, such as seek,
 * play, pause, next and previous.
 */
package com.prinorix.manager.routing;

public interface OnLocalRoutingListener {

    void onRouteLocalToJump();

    void onRouteLocalToSeek(long seekTo);

    void onRouteLocalToNext();

    void onRouteLocalToPrevious();

    void onRouteLocalToPlay();

    void onRouteLocalToPause();

    void onRouteLocalToFinish();

    void onRouteLocalToClose();

    void onRouteLocalToRewind();
}
