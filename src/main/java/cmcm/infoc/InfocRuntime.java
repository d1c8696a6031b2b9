package cmcm.infoc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.prefs.AnalyticsHelper;

import cmcm.infoc.encoding.InfocManager;

/**
 * Reporting runtime: holds the config (the public table's name) and sends one record of a table,
 * after the public record (user id, app version), encoded by InfocManager, to the packet sink.
 */
public final class InfocRuntime {

    /**
     * One runtime per process, created when the class loads, so getInstance never returns null.
     */
    private static final InfocRuntime INSTANCE = new InfocRuntime();
    private final Config config = new Config();

    public static InfocRuntime getInstance() {
        return INSTANCE;
    }

    public final Config getConfig() {
        return config;
    }

    /**
     * @param tableName a table of kfmt.dat
     * @param dataString "field=value&..." with every field of that table
     */
    public final void report(String tableName, String dataString) {
        Context context = AppContext.getContext();
        AnalyticsHelper.load();
        // Every record carries this public part, for example "uid=42&ver=7". The version is 0 when
        // the package can't be looked up.
        String publicString = "uid=" + AnalyticsHelper.getUserId() + "&ver=" + getVersionCode(context);
        InfocSink.post(context, InfocManager.getInstance().encrypt(tableName, dataString, null, publicString));
    }

    /**
     * The versionCode of this app's own installed package.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static final class Config {
        /** The first line of kfmt.dat. */
        public final String getPublicTableName() {
            return "tiptap_public";
        }
    }
}
