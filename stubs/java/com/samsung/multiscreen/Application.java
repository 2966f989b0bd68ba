// Stand-in for the Samsung MultiScreen SDK's TV application: a channel to one app on the TV.
package com.samsung.multiscreen;

public class Application extends Channel {
    Application() {
    }
}
