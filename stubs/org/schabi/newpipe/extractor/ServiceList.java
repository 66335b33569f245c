// Stand-in for the NewPipe extractor: names the one service the app asks for.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final ServiceList YouTube = new ServiceList();

    private ServiceList() {
    }
}
