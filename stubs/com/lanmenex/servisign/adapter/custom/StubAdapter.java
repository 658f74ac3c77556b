/*
 * StubAdapter stands in for a real adapter plug-in. Real adapters drive card readers and other
 * devices and are installed beside the service; none is part of this project. This one answers
 * each call with a text made from what the call hands it.
 */
package com.lanmenex.servisign.adapter.custom;

public class StubAdapter {

    private int calls;

    public static StubAdapter getAdapter() {
        return new StubAdapter();
    }

    public String callMethod(String url, String className, String functionName, Object[] args, int keepAlive) {
        calls++;
        StringBuilder text = new StringBuilder(functionName + " " + className + " at " + url + " (");
        for (int i = 0; i < args.length; i++) {
            text.append(i > 0 ? ", " : "").append(args[i].getClass().getSimpleName()).append(' ').append(args[i]);
        }
        return text.append(") keepAlive=").append(keepAlive).append(" call ").append(calls).toString();
    }
}
