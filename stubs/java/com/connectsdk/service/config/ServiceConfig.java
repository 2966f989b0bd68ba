// Stand-in for Connect SDK's per-service settings; the stand-in device needs none.
package com.connectsdk.service.config;

public class ServiceConfig {
}
