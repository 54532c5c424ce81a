// Stand-in for Weex (the program that loads this module): a JS function handed to a module.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Calls the JS function once. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
