// Stand-in for the mPaaS framework's MicroApplication: stands for the host app that findTopRunningApp() returns.
package com.alipay.mobile.framework.app;

public class MicroApplication {
}
