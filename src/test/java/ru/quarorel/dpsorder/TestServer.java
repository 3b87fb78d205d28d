package ru.quarorel.dpsorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalTime;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.robolectric.util.ReflectionHelpers;

import ru.quarorel.dpsorder.stubserver.StandInServer;

/**
 * The ordering server stand-in for tests: one for the whole run, started on first use on a free
 * loopback port. The app reaches it through "dpsorder.host", which TransportHolder reads when
 * RequestManager is first created, so call get() or fresh() before anything uses RequestManager.
 */
public final class TestServer {

    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer get() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("dpsorder.host", server.url());
        }
        return server;
    }

    /**
     * The server with its state forgotten and its clock at noon, inside every city's order hours.
     * The app's clock (Joda's, which its order hours read) runs from today's noon too, so that an
     * order "as soon as possible" is taken at any hour of the machine's day. Screens of earlier
     * tests, never destroyed, no longer count as holding the promotion receiver.
     */
    public static StandInServer fresh() {
        StandInServer standIn = get();
        standIn.reset();
        standIn.setTime(LocalTime.NOON);
        long now = System.currentTimeMillis();
        DateTimeUtils.setCurrentMillisOffset(new DateTime(now).withTime(12, 0, 0, 0).getMillis() - now);
        ((Set<?>) ReflectionHelpers.getStaticField(LifecycleHandler.class, "promotionReceiverActivities")).clear();
        return standIn;
    }
}
