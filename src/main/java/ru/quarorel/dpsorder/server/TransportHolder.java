package ru.quarorel.dpsorder.server;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.quarorel.dpsorder.BuildConfig;

/**
 * Builds the Retrofit services once and hands out the same instances afterwards.
 * <p>
 * The server is BuildConfig.HOST unless the system property "dpsorder.host" names another one
 * (e.g. -Ddpsorder.host=http://127.0.0.1:8080 for a server on this machine). The property is read
 * when the first service is built, so it must be set before that.
 */
public final class TransportHolder {

    /**
     * System property that overrides BuildConfig.HOST.
     */
    private static final String HOST_PROPERTY = "dpsorder.host";

    private static Retrofit retrofit;
    private static Transport.TransportServiceV1 serviceV1;
    private static Transport.TransportServiceV2 serviceV2;

    private TransportHolder() {
    }

    public static synchronized Transport.TransportServiceV1 getServiceInstanceV1() {
        if (serviceV1 == null) {
            serviceV1 = getRetrofit().create(Transport.TransportServiceV1.class);
        }
        return serviceV1;
    }

    public static synchronized Transport.TransportServiceV2 getServiceInstanceV2() {
        if (serviceV2 == null) {
            serviceV2 = getRetrofit().create(Transport.TransportServiceV2.class);
        }
        return serviceV2;
    }

    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * The host with a trailing slash, which Retrofit needs to resolve the relative paths of
     * Transport under it ("https://a.b/x" + "api/v1/..." would drop the "x").
     */
    private static String getBaseUrl() {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.trim().isEmpty()) {
            host = BuildConfig.HOST;
        }
        host = host.trim();
        return host.endsWith("/") ? host : host + "/";
    }
}
