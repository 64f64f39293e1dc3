// Stand-in for the verify-identity framework's in-flow action notice (the flow stand-in sends none).
package com.alipay.mobile.verifyidentity.framework.engine;

public class VIAction {
}
